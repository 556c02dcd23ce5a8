/*
 * Java side of a native caption binding. Construction runs one-time class initialisation, then
 * nativeInit with a WeakReference to the new instance. The static captionDataCallback and
 * superDataCallback receive that reference and an int array, parse the array into
 * CaptionDrawCommands and pass it to the listener given to setCaptionCallback. term releases the
 * native side explicitly.
 */
package com.belrobex.dixim.android.secureplayer.helper;

import java.lang.ref.WeakReference;

public class CaptionJni {
	/**
	 * Shared by all instances, so nativeStaticInit is skipped once a construction has already run
	 * it.
	 */
	private static boolean initialized = false;
	private CaptionDataListener captioncallback;
	
	////////////////////////////////////////////////////////////////////////////////////
	//	データリスナーのインターフェース定義
	////////////////////////////////////////////////////////////////////////////////////
	public interface CaptionDataListener {
		public void onCaptionData(CaptionDrawCommands commands);
		public void onSuperData(CaptionDrawCommands commands);
	};
	
	////////////////////////////////////////////////////////////////////////////////////
	//	コンストラクタ
	////////////////////////////////////////////////////////////////////////////////////
	public CaptionJni() {
		staticInit();
        // A WeakReference does not keep this instance reachable. Once it is collected, getObject
        // returns null and callbacks for it are dropped.
        nativeInit(new WeakReference<CaptionJni>(this));		
	}
	
	/**
	 * Can be called at any time; passing null makes both callbacks discard their data.
	 */
	public void setCaptionCallback(CaptionDataListener cb){
		captioncallback = cb;
	}

	////////////////////////////////////////////////////////////////////////////////////
	//	メソッド定義
	////////////////////////////////////////////////////////////////////////////////////
	
	// 単純結果返却系
	public native int  getNumCaption();
	public native int  getNumSuper();
	public native String getCaptionLang(int index);
	public native String getSuperLang(int index);
	public native boolean setCaption(int index);
	public native boolean setSuper(int index);
	
	// 明示的な解放
	public void term() {
		// Call this when finished with the instance; the native side is not released by any other
		// method shown.
		nativeTerm();
	}
	
	private native boolean nativeInit(WeakReference<CaptionJni> ref);
	private native void nativeTerm();
	private static native boolean nativeStaticInit();

	////////////////////////////////////////////////////////////////////////////////////
	// ネイティブからのコールバック
	////////////////////////////////////////////////////////////////////////////////////

	protected static synchronized void  captionDataCallback(Object ref, int [] darray) {
		// 字幕コールバック
		CaptionJni cp = getObject(ref);

		// Both checks are needed: the instance may already be collected, or no listener may be
		// set. Because the method is static synchronized, deliveries are serialized on the class
		// lock.
		if ( cp != null && cp.captioncallback != null ) {
			cp.captioncallback.onCaptionData(new CaptionDrawCommands(darray));
		}
	}

	protected static synchronized void  superDataCallback(Object ref, int [] darray) {
		// スーパーコールバック
		CaptionJni cp = getObject(ref);

		// Same checks as the caption path, but the listener's onSuperData is called instead.
		if ( cp != null && cp.captioncallback != null ) {
			cp.captioncallback.onSuperData(new CaptionDrawCommands(darray));
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// インスタンス取得
	////////////////////////////////////////////////////////////////////////////////////
	private static CaptionJni getObject(Object ref) {
		// ref must be a WeakReference; any other object throws ClassCastException.
		return (CaptionJni)((WeakReference<?>)ref).get();
	}

	private static void staticInit() {
		if (initialized){
			return;
		}
		// クラス初期化
		nativeStaticInit();
		// The flag is set whatever nativeStaticInit returns, so it is never retried.
		initialized = true;
	}
}
