package com.belrobex.dixim.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;

public class BroadcastIntentUtil {

    /**
     * レシーバー登録
     *
     * @param context コンテクスト
     * @param receiver レシーバー
     * @param intent 登録対象インテント
     * @return 一致するスティッキーインテント or null
     */
    public static Intent registerReceiverExported(@NonNull Context context, BroadcastReceiver receiver, IntentFilter intent) {
        // The export flags exist from API 33. Earlier releases take the two-argument form, where a
        // context-registered receiver is exported.
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, intent, Context.RECEIVER_EXPORTED);
        }
        // noinspection UnspecifiedRegisterReceiverFlag
        return context.registerReceiver(receiver, intent);
    }

    /**
     * レシーバー登録
     *
     * @param context コンテクスト
     * @param receiver レシーバー
     * @param intent 登録対象インテント
     * @return 一致するスティッキーインテント or null
     */
    public static Intent registerReceiverNotExported(@NonNull Context context, BroadcastReceiver receiver, IntentFilter intent) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, intent, Context.RECEIVER_NOT_EXPORTED);
        }
        // noinspection UnspecifiedRegisterReceiverFlag
        return context.registerReceiver(receiver, intent);
    }

    /**
     * レシーバー登録
     *
     * @param context コンテクスト
     * @param receiver レシーバー
     * @param intent 登録対象インテント
     * @return 一致するスティッキーインテント or null
     */
    public static Intent registerReceiverSystem(@NonNull Context context, BroadcastReceiver receiver, IntentFilter intent) {
        // Never passes an export flag, for broadcasts that only the system sends.
        return context.registerReceiver(receiver, intent);
    }

    /**
     * {@link Context#sendBroadcast(Intent)} のアプリ外送信版
     *
     * @param context コンテクスト
     * @param intent インテント
     */
    public static void sendBroadcastExported(@NonNull Context context, Intent intent) {
        // No package is set, so any app with a matching receiver may receive this.
        context.sendBroadcast(intent);
    }

    /**
     * {@link Context#sendBroadcast(Intent)} のアプリ外からの受信なしバージョン
     *
     * @param context コンテクスト
     * @param intent インテント
     */
    public static void sendBroadcastNotExported(@NonNull Context context, Intent intent) {
        // Restricts delivery to this app's own receivers on every API level. It modifies the
        // caller's intent.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * {@link Context#sendBroadcast(Intent)} のシステム送信用ラッパー
     *
     * @param context コンテクスト
     * @param intent インテント
     */
    public static void sendBroadcastSystem(@NonNull Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

}
