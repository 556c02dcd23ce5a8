/*
 * Replaces special characters in display strings with bracketed text labels, or strips them out.
 * One instance is created eagerly when the class loads and builds two lookup tables. The first
 * maps single UTF-16 chars to labels, and the second maps supplementary code points, written as
 * surrogate pairs, to labels. The static getConverted and getRemoved delegate to that instance's
 * convert and remove. Both tables are wrapped unmodifiable after construction, so the shared
 * instance holds no changing state and the static calls need no setup order.
 */
package com.belrobex.dixim.android.util;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AribExternalCharConverter {

    /**
     * シングルトンインスタンス
     */
    private static final AribExternalCharConverter instance =  new AribExternalCharConverter();

    /**
     * key=内部でのコード値、value=表示文字列のMap
     */
    private final Map<Character, String> convertMap;

    /**
     * key=内部でのコード値(サロゲートペアをcodePointに変換したもの), value=表示文字列のMap<br>
     * 2バイト文字(サロゲートペア)の変換対象
     */
    private final Map<Integer, String> convertNewMap;

    /**
     * コンストラクタ
     */
    private AribExternalCharConverter() {
        super();
        // Each builder returns an anonymous HashMap subclass; wrapping it here makes any later put
        // on these fields throw UnsupportedOperationException.
        this.convertMap = Collections.unmodifiableMap(this.createConverterMap());
        this.convertNewMap = Collections.unmodifiableMap(this.createNewConverterMap());
    }

    /**
     * 文字列を別名に置換して返します
     *
     * @param str 文字列
     * @return 置換済み文字列
     */
    @NonNull
    private String convert(String str) {
        // Null and empty input both yield "", so callers never receive null.
        if (str == null || str.equals("")) {
            return "";
        }
        StringBuilder strBuilder = new StringBuilder();
        int len = str.length();
        // Walks UTF-16 units; a matched surrogate pair moves i forward one extra step so its low
        // half is not looked up again on its own.
        for (int i = 0; i < len; i++) {
            Character ac = str.charAt(i);
            if (Character.isHighSurrogate(ac)) {
                int i1 = i + 1;
                // A high surrogate that is the last char fails this test and falls through to the
                // single-char lookup below, where it is copied as is. When the next char is not a
                // low surrogate, only the high one is dropped; the next char is still handled on
                // the following iteration.
                if (i1 < len) {
                    Character bc = str.charAt(i1);
                    if (Character.isLowSurrogate(bc)) {
                        int codePoint = Character.toCodePoint(ac, bc);
                        String cs = this.convertNewMap.get(codePoint);
                        if (cs == null) {
                            strBuilder.append(ac).append(bc);
                        } else {
                            strBuilder.append(cs);
                        }
                        i = i1;
                    }
                    // 後続が下位サロゲートでない上位サロゲートは出力しない
                    continue;
                }
            }
            String cs = this.convertMap.get(ac);
            if (cs == null) {
                strBuilder.append(ac);
            } else {
                strBuilder.append(cs);
            }
        }

        return strBuilder.toString();
    }

    /**
     * converterMapのインスタンスを生成して返します
     *
     * @return インスタンス
     */
    private Map<Character, String> createConverterMap() {
        Map<Character, String> map = new HashMap<Character, String>() {{
            put('\uE0F8', "[HV]");
            put('\uE0F9', "[SD]");
            put('\uE0FA', "[Ｐ]");
            put('\uE0FB', "[Ｗ]");
            put('\uE0FC', "[MV]");
            put('\uE0FD', "[手]");
            put('\uE0FE', "[字]");
            put('\uE0FF', "[双]");
            put('\uE180', "[デ]");
            put('\uE181', "[Ｓ]");
            put('\uE182', "[二]");
            put('\uE183', "[多]");
            put('\uE184', "[解]");
            put('\uE185', "[SS]");
            put('\uE186', "[Ｂ]");
            put('\uE187', "[Ｎ]");
            put('\uE188', "■");
            put('\uE189', "●");
            put('\uE18A', "[天]");
            put('\uE18B', "[交]");
            put('\uE18C', "[映]");
            put('\uE18D', "[無]");
            put('\uE18E', "[料]");
            put('\uE18F', "[鍵]");
            put('\uE190', "[前]");
            put('\uE191', "[後]");
            put('\uE192', "[再]");
            put('\uE193', "[新]");
            put('\uE194', "[初]");
            put('\uE195', "[終]");
            put('\uE196', "[生]");
            put('\uE197', "[販]");
            put('\uE198', "[声]");
            put('\uE199', "[吹]");
            put('\uE19A', "[PPV]");
            put('\uE19B', "(秘)");
            put('\uE19C', "(他)");
            put('\uE2CA', "No.");
            put('\uE2F0', "!?");
            put('\u301C', "～");
            put('\u26BF', "[鍵]");
            put('\u3299', "(秘)");
            put('\u2B1B', "■");
            put('\u2B24', "●");
            put('\u32FF', "令和");
        }};
        return map;
    }

    /**
     * convertNewMapのインスタンスを生成して返します
     *
     * @return インスタンス
     */
    private Map<Integer, String> createNewConverterMap() {
        // Keys are code points above 0xFFFF, reached only through a surrogate pair in convert;
        // remove never consults this table.
        Map<Integer, String> map = new HashMap<Integer, String>() {{
            put(0x1F14A, "[HV]");
            put(0x1F14C, "[SD]");
            put(0x1F13F, "[Ｐ]");
            put(0x1F146, "[Ｗ]");
            put(0x1F14B, "[MV]");
            put(0x1F210, "[手]");
            put(0x1F211, "[字]");
            put(0x1F212, "[双]");
            put(0x1F213, "[デ]");
            put(0x1F142, "[Ｓ]");
            put(0x1F214, "[二]");
            put(0x1F215, "[多]");
            put(0x1F216, "[解]");
            put(0x1F14D, "[SS]");
            put(0x1F131, "[Ｂ]");
            put(0x1F13D, "[Ｎ]");
            put(0x1F217, "[天]");
            put(0x1F218, "[交]");
            put(0x1F219, "[映]");
            put(0x1F21A, "[無]");
            put(0x1F21B, "[料]");
            put(0x1F21C, "[前]");
            put(0x1F21D, "[後]");
            put(0x1F21E, "[再]");
            put(0x1F21F, "[新]");
            put(0x1F220, "[初]");
            put(0x1F221, "[終]");
            put(0x1F222, "[生]");
            put(0x1F223, "[販]");
            put(0x1F224, "[声]");
            put(0x1F225, "[吹]");
            put(0x1F14E, "[PPV]");
            put(0x1F200, "(他)");
            put(0x1F19B, "[3D]");
            put(0x1F19C, "[2nd Scr]");
            put(0x1F19D, "[2K]");
            put(0x1F19E, "[4K]");
            put(0x1F19F, "[8K]");
            put(0x1F1A0, "[5.1]");
            put(0x1F1A1, "[7.1]");
            put(0x1F1A2, "[22.2]");
            put(0x1F1A3, "[60P]");
            put(0x1F1A4, "[120P]");
            put(0x1F1A5, "[d]");
            put(0x1F1A6, "[HC]");
            put(0x1F1A7, "[HDR]");
            put(0x1F1A8, "[Hi-Res]");
            put(0x1F1A9, "[Loss Less]");
            put(0x1F1AA, "[SHV]");
            put(0x1F1AB, "[UHD]");
            put(0x1F1AC, "[VOD]");
            put(0x1F23B, "[配]");
        }};
        return map;
    }

    /**
     * 文字列を別名に置換して返します
     *
     * @param str 文字列
     * @return 置換済み文字列
     */
    @NonNull
    public static String getConverted(String str) {
        // Uses the shared instance; see convert for how null input and surrogate pairs are
        // handled.
        return AribExternalCharConverter.getInstance().convert(str);
    }

    /**
     * インスタンスを返す
     *
     * @return シングルトンインスタンス
     */
    public static AribExternalCharConverter getInstance() {
        return instance;
    }

    /**
     * 変換対象の文字を除外した文字列を返します
     *
     * @param str 文字列
     * @return 削除済み文字列
     */
    @NonNull
    public static String getRemoved(String str) {
        return AribExternalCharConverter.getInstance().remove(str);
    }

    /**
     * 変換対象の文字を除外した文字列を返します
     *
     * @param str 文字列
     * @return 削除済み文字列
     */
    @NonNull
    private String remove(String str) {
        if (str == null || str.equals("")) {
            return "";
        }
        StringBuilder strBuilder = new StringBuilder();
        int len = str.length();
        for (int i = 0; i < len; i++) {
            Character ac = str.charAt(i);
            String cs = this.convertMap.get(ac);
            if (cs == null) {
                strBuilder.append(ac);
            }
        }

        return strBuilder.toString();
    }
}
