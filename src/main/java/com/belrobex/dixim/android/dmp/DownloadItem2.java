/*
 * Describes one download: the DIDL object being fetched plus the directory it is saved to. It
 * works out the final file path and a temporary path under a "tmp" subdirectory. resolveSavePath
 * picks an extension, turns the title into a file name and tries numbered suffixes until a name is
 * free on disk, storing the result in savePath. The Parcel form carries the superclass state
 * followed by saveToDir and savePath. tempFilePath is not written, so after unparceling it is null
 * until prepareTempFilePath runs again.
 */
package com.belrobex.dixim.android.dmp;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrobex.dixim.android.util.AribExternalCharConverter;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlParseUtil;
import com.belrobex.dixim.android.util.ProgressItem;

import java.io.File;

public class DownloadItem2 extends ProgressItem implements Parcelable {
    private final String tempDirName = "tmp";
    private String saveToDir;
    private String savePath = null;
    private String tempFilePath = null;

    public DownloadItem2(DidlObjectInfo didlObjectInfo, String saveToDir) {
        super(didlObjectInfo);
        // A null directory is rejected here because every path built later concatenates saveToDir.
        if (saveToDir == null) {
            throw new IllegalArgumentException("Saved Directroy is null");
        }
        this.saveToDir = saveToDir;
    }

    /**
     * 保存するファイル名を生成して、内部に保存
     * 拡張子はDLNAプロファイル名から、判断できない場合はMIMEタイプから決める
     * @return ファイルの保存パス。空いているファイル名が見つからない場合はnull
     */
    public String resolveSavePath() {
        String extention;
        // The DLNA profile name from the additional-info field is tried first. The MIME map is
        // used only when there is no profile or the profile has no known extension. If both fail,
        // the file gets no extension.
        String contentFormat = DidlParseUtil.getValue(getAdditionalInfo(), "DLNA.ORG_PN");
        if (contentFormat != null) {
            extention = FormatExtensionMap.getExtension(contentFormat);
        } else {
            extention = null;
        }
        if (extention == null) {
            extention = MimeExtensionMap.getExtension(getResourceMimetype());
        }

        // replaceAll takes regular expressions; on Android the separators are "/" and ":", which
        // match themselves. So a title "A/B:C?" becomes "A-B_C_".
        String filename = AribExternalCharConverter.getConverted(getTitle())
                .replaceAll(File.separator, "-")
                .replaceAll(File.pathSeparator, "_")
                .replaceAll("[\\\\:\\*\\?\"<>\\|]", "_");
        savePath = saveToDir + File.separator + filename + (extention != null ? "." + extention : "");

        File file = new File(savePath);
        // If the plain name is taken, suffixes _0 to _1027 are tried in order. For example,
        // "Song.mp3" taken and "Song_0.mp3" free gives "Song_0.mp3". If all 1028 exist, savePath
        // and the return value become null.
        if (file.exists()) {
            int i = 0;
            for (; i < 1028; i++) {
                savePath = saveToDir + File.separator + filename +  "_" + String.valueOf(i) + (extention != null ? "." + extention : "");
                file = new File(savePath);
                if (!file.exists()) break;
            }
            if (i == 1028) savePath = null;
        }

        return savePath;
    }

    /**
     * 一時ファイル用のディレクトリを作成し、一時ファイルのパスを生成して保存します
     * @return 一時ファイルのパス
     */
    public String prepareTempFilePath() {
        // mkdirs also creates any missing parents; the path below is built and returned whatever
        // the outcome of mkdirs.
        File temp = new File(saveToDir + File.separator + tempDirName + File.separator);
        if (!temp.exists()) {
            temp.mkdirs();
        }
        // The temp file name is fixed, so every call for the same saveToDir returns the same path.
        tempFilePath = saveToDir + File.separator + tempDirName + File.separator + ".tmp";
        return tempFilePath;
    }

    public String getSavePath() {
        return this.savePath;
    }

    /**
     * 保存先のディレクトリが書き込み可能かの判定
     * @return true 書き込み可能
     *          false 書き込み不可
     */
    public boolean checkWritable() {
        File file = new File(getSaveToDir());

        // canWrite on the directory tells whether this process may write there; a directory that
        // does not exist gives false.
        return file.canWrite();
    }

    public String getTempDirPath() {
        return saveToDir + File.separator + tempDirName + File.separator;
    }

    public String getSaveToDir() {
        return this.saveToDir;
    }

	/* 以下、Parcel関係のメソッドと、Creator。 */

    public static final Parcelable.Creator<DownloadItem2> CREATOR
            = new Parcelable.Creator<DownloadItem2>() {
        public DownloadItem2 createFromParcel(Parcel in) {
            return new DownloadItem2(in);
        }

        public DownloadItem2[] newArray(int size) {
            return new DownloadItem2[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the reads in the Parcel constructor: superclass data, then
        // saveToDir, then savePath.
        super.writeToParcel(out, flags);
        out.writeString(saveToDir);
        out.writeString(savePath);
    }

    protected DownloadItem2(Parcel in) {
        super(in);
        saveToDir = in.readString();
        savePath = in.readString();
    }
}
