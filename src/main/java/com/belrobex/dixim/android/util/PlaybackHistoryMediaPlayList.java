/*
 * Playlist whose browse requests go to the bound service, carrying an action string supplied by
 * the subclass, the requested index and the parental age. Each index is sent at most once, as
 * tracked in the inherited browseRequestIndexList.
 */
package com.belrobex.dixim.android.util;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

/**
 * 再生履歴プレイリストユーティリティを保持する抽象クラスです。
 */
public abstract class PlaybackHistoryMediaPlayList extends MediaPlayList {

    /**
     * コンストラクタです。
     */
    public PlaybackHistoryMediaPlayList(ContextWrapper context, Bundle bundle, PlayListInfo playListInfo) {
        super(context, bundle, playListInfo);
    }

    /**
     * サービスにブラウズリクエストを送ります。
     *
     * @param index ブラウズ要求を行うインデックス
     */
    @Override
    protected synchronized void browseRequest(int index) {
        // The method is synchronized, so the contains check, the add and the send act as one step
        // with respect to other browse requests on this instance.
        try {
            if (iDmpService == null) {
                return;
            }
            // 既に同一indexに対してのリクエストが送信されている場合は送信しない
            if (this.browseRequestIndexList.contains(new Integer(index))) {
                return;
            }
            // The index is recorded before sending, so an index whose send throws is still treated
            // as already requested.
            this.browseRequestIndexList.add(new Integer(index));

            Intent intent = new Intent(getActionString());
            intent.putExtra("index", index);
            intent.putExtra("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity.OPTION_RATING", parentalAge);
            iDmpService.browseRequest(intent, this.iListener);

        } catch (RuntimeException e) {
            // RuntimeExceptions are logged and rethrown, while other exceptions from the service
            // call are only logged.
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * サービスにブラウズリクエストを送る際に使用するaction文字列を返します。
     */
    protected abstract String getActionString();
}
