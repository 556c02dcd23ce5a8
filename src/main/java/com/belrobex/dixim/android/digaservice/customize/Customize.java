/*
 * Holds build-time feature switches and static hook points for customized builds. The boolean
 * constants are static final, so code guarded by them is fixed when the app is compiled. Both
 * hooks do nothing. hookOnActivityResult always returns false, and rebuildPlayerIntent returns the
 * Intent it was given, unchanged.
 */
package com.belrobex.dixim.android.digaservice.customize;

import android.app.Activity;
import android.content.Intent;

import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.PlayListInfo;

/**
 * 各社のカスタマイズコードブロック用クラス
 */
public class Customize {

  public static final boolean OPTION_JLABS = true; //コンパイル選択用フラグ(true:ON)
   
  public static final boolean OPTION_SPRL = false; //コンパイル選択用フラグ(true:ON)
   
  public static final boolean OPTION_DIGA_DOWNLOAD = true; //コンパイル選択用フラグ(true:ON)
  public static final boolean OPTION_DIGA_LIVE = true; //コンパイル選択用フラグ(true:ON)
  public static final boolean OPTION_DIGA_MULTIRES = true; //コンパイル選択用フラグ(true:ON)
  public static final boolean OPTION_RATING = true; //コンパイル選択用フラグ(true:ON)
   
  public static final boolean VALUE_BROWSE_RESUME_STATE = false; //コンパイル選択用フラグ(true:ON)
   
  //新たにカスタマイズコードを追加した場合、本クラスに記述。
    
  /**
   * onActivityResultフック
   */
  public static boolean hookOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      return false;
  }

  /**
   * プレーヤー起動用Intentを再構築するフック。受け取ったIntentをそのまま返す。
   */
  public static Intent rebuildPlayerIntent(Intent intent, PlayListInfo playlistInfo, DidlObjectInfo item, int playListPos) { return intent; }

}
