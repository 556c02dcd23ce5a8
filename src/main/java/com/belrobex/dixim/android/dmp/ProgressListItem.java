/*
 * Adapts a transfer progress record to the list-item interface so it can be shown in a list. The
 * constructor keeps the record, a subtitle and the record's thumbnail URL. The getters derive the
 * title, percent, icon and media kind from the record each time they are called. Upload records
 * with no title fall back to the file's base name, and the icon choice follows the UPnP class
 * prefix.
 */
package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.util.AribExternalCharConverter;
import com.belrobex.dixim.android.util.ListItem;
import com.belrobex.dixim.android.util.ProgressItem;

import java.io.File;

/**
 * 転送状況をリスト表示するための ListItem です。
 *
 */
public class ProgressListItem extends ListItem {

	/**
	 * Never null: the constructor rejects null, so the getters can call it freely.
	 */
	private ProgressItem progressItem;
	private String subtitle;
	/**
	 * Read once at construction; getIconUrl returns this stored value, not the record's current
	 * one.
	 */
	private String thumbnailUrl = null;

	/**
	 * コンストラクタ
	 *
	 * @param item アイテム
	 * @param subtitle サブタイトル
	 */
	public ProgressListItem(ProgressItem item, String subtitle) {
		if( item == null ) {
			throw new IllegalArgumentException("ProgressItem is null");
		}

		this.progressItem = item;
		this.subtitle = subtitle;
		this.thumbnailUrl = progressItem.getThumbnailUrl();
	}

	/**
	 * ファイル名からベース名を取り出す。
	 *
	 * @param filename ファイルパス
	 * @return ベース名
	 */
	private String getFileBaseName(String filename) {
		if (filename == null) {
			return null;
		}
		File file = new File(filename);
		// Only the last path element is used; for example, "/sdcard/Movies/clip.mp4" gives "clip".
		return stripExtension(file.getName());
	}

	/**
	 * ファイル名から拡張子を除いた部分を取得する
	 *
	 * @param filename ファイル名
	 * @return 拡張子を取った部分
	 */
	private String stripExtension(String filename) {
		if (filename == null) {
			return "";
		}
		int extensionPoint = filename.lastIndexOf('.');
		if (extensionPoint == -1) {
			return filename;
		} else if (extensionPoint == 0) {
			return filename;
		} else {
			return filename.substring(0, extensionPoint);
		}
	}

	/**
	 * 転送済みのサイズをパーセントで取得する
	 * @return %
	 */
	public int getProgressPercent() {
		if( progressItem.getSize() == 0 ) {
			return 0;
		}
		// Integer arithmetic truncates, and multiplying before dividing keeps precision: 512 of
		// 2048 gives 51200 / 2048 = 25.
		long progress = progressItem.getCurrentSize() * 100 / progressItem.getSize();

		// Clamps any result below 1, such as a negative one, to 0.
		if( progress < 1 ) {
			progress = 0;
		}
		return (int)progress;
	}

	/** 進捗アイテムを取得する
	 *
	 * @return 進捗アイテム
	 */
	ProgressItem getProgressItem() {
		return progressItem;
	}

	/**
	 * このアイテムの最大進捗を返す。
	 *
	 * @return 100
	 */
	public int getMaxProgress() {
		// Matches the 0 to 100 scale of getProgressPercent.
		return 100;
	}

	/**
	 * サブタイトルを返す
	 *
	 * @return サブタイトル
	 */
	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * アイテムが転送中かを取得する
	 * @return 転送中の場合true
	 */
	public boolean isRunning() {
		return progressItem.getState() == ProgressItem.STATE_RUNNING;
	}

	/**
	 * デフォルトのリソースIDを返す。
	 *
	 * @return リソースID
	 */
	@Override
	public int getDefaultIconResourceId() {
		// Without a UPnP class no media kind can be told, so a separate icon is used.
		if( progressItem.getUpnpClass() == null ) {
			return AppResources.drawable.ic_item_no_class;
		}

        // Checked in the order audio, image, video; a class that matches none of them falls to the
        // generic icon.
        if (isAudioItem())
        {
            return AppResources.drawable.ic_item_audio;
        }
        else if (isImageItem())
        {
            return AppResources.drawable.ic_item_image;
        }
        else if (isVideoItem())
        {
            return AppResources.drawable.ic_item_video;
        }
        else
        {
            return AppResources.drawable.ic_item_other;
        }
    }

	/**
	 * 常にThumbnail
	 * @see com.belrobex.dixim.android.util.ListItem#getIconType()
	 */
	@Override
	public IconType getIconType() {
		return IconType.THUMBNAIL;
	}

	@Override
	public String getIconUrl() {
		return thumbnailUrl;
	}

	@Override
	public int getSubIconId() {
		return 0;
	}

	@Override
	public String getTitle() {
		String title = null;

		// Only uploads use the file path as a fallback title, and the record's own title still
		// wins when it is set.
		if (progressItem instanceof UploadItem) {
			title = getFileBaseName(progressItem.getPath());
		}
		if (progressItem.getTitle() == null && title == null) {
			return "";
		}
		// Whichever title is chosen is passed through AribExternalCharConverter before it is
		// returned.
		return AribExternalCharConverter.getConverted((progressItem.getTitle() != null) ? progressItem.getTitle() : title);
	}

    /**
     * このアイテムが音楽かチェックする。
     * @return 音楽の場合true
     */
    public boolean isAudioItem()
    {
        if (progressItem.getUpnpClass() == null)
        {
            return false;
        }
        // Uses a prefix match, so subclasses such as object.item.audioItem.musicTrack also count
        // as audio.
        return progressItem.getUpnpClass().startsWith("object.item.audioItem");
    }

    /**
     * このアイテムが画像かチェックする。
     * @return 画像の場合true
     */
    public boolean isImageItem()
    {
        if (progressItem.getUpnpClass() == null)
        {
            return false;
        }
        return progressItem.getUpnpClass().startsWith("object.item.imageItem");
    }

    /**
     * このアイテムが動画かチェックする。
     * @return 動画の場合true
     */
    public boolean isVideoItem()
    {
        if (progressItem.getUpnpClass() == null)
        {
            return false;
        }
        return progressItem.getUpnpClass().startsWith("object.item.videoItem");
    }

    @Override
    public boolean containDescription() {
    	return true;
    }
}
