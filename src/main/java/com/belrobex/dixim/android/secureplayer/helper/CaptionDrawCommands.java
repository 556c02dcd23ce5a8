/*
 * Turns the flat int array delivered to CaptionJni's callbacks into an ordered list of caption
 * drawing commands. The constructor peeks at each record's leading code and builds the matching
 * Command subclass. That subclass reads the code again plus its own arguments from a RawData
 * cursor that all the constructors share. Parsing repeats until the array is used up or an unknown
 * code stops it, and Items holds the results in array order.
 */
package com.belrobex.dixim.android.secureplayer.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * The command classes are inner (non-static) classes, so they can only be built through an
 * instance, as the constructor below does.
 */
public class CaptionDrawCommands {

	////////////////////////////////////////////////////////////////////////////////////
	// 字幕コマンドコードの定義
	////////////////////////////////////////////////////////////////////////////////////
	public final static int DISPLAYSIZE  = 0;
	/**
	 * These codes are the first word of each record and are matched by the switch in the
	 * constructor.
	 */
	public final static int FLIP		 = 1;
	public final static int RECTFILL	 = 2;
	public final static int SETPIXEL	 = 3;
	public final static int SETFONTSIZE  = 4;
	public final static int TEXTOUT		 = 5;
	public final static int BLIT		 = 6;

	////////////////////////////////////////////////////////////////////////////////////
	// 描画コマンド保持用リストの定義
	////////////////////////////////////////////////////////////////////////////////////

	public List<Command> Items;

	////////////////////////////////////////////////////////////////////////////////////
	// １つの描画コマンドを格納するクラス(のスーパークラス)
	////////////////////////////////////////////////////////////////////////////////////

	public class Command {
		public int command;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// 字幕全体をパースするためのユーティリティクラスの定義
	////////////////////////////////////////////////////////////////////////////////////
	private class RawData {
		/**
		 * data is read directly by Blit for its bulk copy, as well as through peek and read.
		 */
		int data[];
		/**
		 * ptr is the index of the next unread word; every command constructor advances it past its
		 * own record.
		 */
		int ptr;

		public RawData(int[] d){
			data = d;
			ptr  = 0;
		}

		/**
		 * peek does not advance ptr, so the selected constructor reads the code word itself and
		 * stores it in command.
		 */
		public int peek() {
			return data[ptr];
		}

		/**
		 * No bounds check is made, so a record whose arguments run past the end of the array
		 * throws ArrayIndexOutOfBoundsException.
		 */
		public int read() {
			return data[ptr++];
		}

		/**
		 * Counts the words not yet read; the parse loop stops when this reaches 0.
		 */
		public int rest() {
			return data.length - ptr;
		}
	}

	/**
	 * 新しい画面サイズを設定する
	 *
	 */
	public class DisplaySize extends Command {
		public int hsize;
		public int vsize;

		public DisplaySize(RawData rawdata) {
			command = rawdata.read();
			hsize	= rawdata.read();
			vsize	= rawdata.read();
		}
	}

	/**
	 * 画面を反転する
	 *
	 */
	public class Flip extends Command {

		public Flip(RawData rawdata) {
			command = rawdata.read();
		}
	}

	/**
	 * 字幕用のコンテキストで、指定した矩形を指定色で塗りつぶす
	 *
	 */
	public class RectFill extends Command {
		public int x;
		public int y;
		public int width;
		public int height;
		public int color;

		public RectFill(RawData rawdata) {
			command   = rawdata.read();
			x		  = rawdata.read();
			y		  = rawdata.read();
			width	  = rawdata.read();
			height	  = rawdata.read();
			color	  = rawdata.read();
		}
	}

	/**
	 * 字幕用のコンテキストで、指定した座標を色に変更する
	 *
	 */
	public class SetPixel extends Command {
		public int x;
		public int y;
		public int color;

		public SetPixel(RawData rawdata) {
			command = rawdata.read();
			x       = rawdata.read();
			y       = rawdata.read();
			color   = rawdata.read();
		}
	}

	/**
	 * 字幕用のコンテキストで、描画するフォントの実際のサイズと、文字列描画時の縦横の拡大率の設定
	 *
	 */
	public class SetFontSize extends Command {
		public int hsize;
		public int vsize;

		public SetFontSize(RawData rawdata) {
			command = rawdata.read();
			hsize   = rawdata.read();
			vsize   = rawdata.read();
		}
	}

	/**
	 * 字幕用のコンテキストで、指定した座標に文字を描画する
	 *
	 */
	public class TextOut extends Command {
		public int code;
		public int is_vertical;
		public int x;
		public int y;
		public int color;

		public TextOut(RawData rawdata) {
			command     = rawdata.read();
			code        = rawdata.read();
			is_vertical = rawdata.read();
			x           = rawdata.read();
			y           = rawdata.read();
			color       = rawdata.read();
		}
	}

	/**
	 * 指定したピクセルマップで画面を更新する
	 *
	 */
	public class Blit extends Command {
		public int x;
		public int y;
		public int width;
		public int height;
		public int pixelmap[];

		public Blit(RawData rawdata) {
			command   = rawdata.read();
			x		  = rawdata.read();
			y		  = rawdata.read();
			width	  = rawdata.read();
			height	  = rawdata.read();
			// The pixel count comes from the record itself. For example, width 2 and height 3 give
			// 6 pixel words, so the whole record is 5 + 6 = 11 words.
			pixelmap  = new int[width * height];

			// The pixels are copied straight from the shared array at the cursor. If fewer than
			// width*height words remain, this throws IndexOutOfBoundsException.
			System.arraycopy(rawdata.data, rawdata.ptr, pixelmap, 0, width * height);
			// ptr must skip the copied pixels by hand, because arraycopy does not move the cursor;
			// otherwise the next record would start inside the pixel data.
			rawdata.ptr += (width * height);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// ネイティブのarrayを受け取って、描画コマンドを作る
	////////////////////////////////////////////////////////////////////////////////////

	public CaptionDrawCommands(int[] darray) {
		// Items is created before parsing, so it is never null; an empty array gives an empty
		// list.
		Items   	= new ArrayList<Command>();
		RawData rawdata = new RawData(darray);

		// Record lengths in words are: DisplaySize 3, Flip 1, SetFontSize 3, SetPixel 4, RectFill
		// 6, TextOut 6, and Blit 5 plus width*height.
		while (rawdata.rest() > 0) {
			switch (rawdata.peek()) {
				case DISPLAYSIZE:
					Items.add(new DisplaySize(rawdata));
					break;
				case FLIP:
					Items.add(new Flip(rawdata));
					break;
				case RECTFILL:
					Items.add(new RectFill(rawdata));
					break;
				case SETPIXEL:
					Items.add(new SetPixel(rawdata));
					break;
				case SETFONTSIZE:
					Items.add(new SetFontSize(rawdata));
					break;
				case TEXTOUT:
					Items.add(new TextOut(rawdata));
					break;
				case BLIT:
					Items.add(new Blit(rawdata));
					break;

				// Commands parsed so far are kept and the remaining words are ignored. For
				// example, {1, 9, 1} yields a single Flip.
				default:
					// 不正なコマンドコード(即リターン)
					return;
			}
		}

	}
}
