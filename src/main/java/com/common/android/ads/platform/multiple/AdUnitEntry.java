/*
 * Parses one ad unit string of the form prefix-id|extra into its parts and maps the prefix to an
 * AdVendor constant. createAdUnitEntry runs parseIdPrefix, then parseVendorByPrefix, then
 * parseIDValues, and each step feeds the next. The static helpers convert between vendor names and
 * vendor codes.
 */
package com.common.android.ads.platform.multiple;

import android.text.TextUtils;

import com.common.android.utils.TLog;

/**
 * 广告单元id的name，提前解析进行标注，方便后续的操作
 *
 */
public class AdUnitEntry {

    //广告的供应商
    private AdVendor vendor = null;
    //需要预加载的广告id
    private String adUnitId = null;
    //广告所在的位置
    private int index = -1;

    //广告id中"|"后面的附加部分
    private String extra = null;

    //广告id的前缀
    private String prefix = null;

    /**
     * 解析形如 "前缀-广告id|附加信息" 的广告单元id
     *
     * @param unitId ad unit id
     * @return AdUnitEntry
     */
    public static AdUnitEntry createAdUnitEntry(String unitId) {
        // Example: "DFP-abc|x" gives prefix "DFP-", adUnitId "abc" and extra "x". With no dash,
        // prefix and adUnitId stay null. unitId must not be null, because indexOf is called on it.
        AdUnitEntry entry = new AdUnitEntry();

        entry.prefix = entry.parseIdPrefix(unitId);
        entry.vendor = entry.parseVendorByPrefix(entry.prefix);

        String[] adIDs = entry.parseIDValues(unitId, entry.prefix);
        // A trailing "|" gives no extra, because split drops trailing empty strings, so "DFP-abc|"
        // leaves extra null. "DFP-" alone gives an empty adUnitId.
        if (adIDs != null && adIDs.length > 0) {
            entry.adUnitId = adIDs[0];

            //extra
            if (adIDs.length > 1) {
                entry.extra = adIDs[1];
            }
        }

        return entry;
    }


    /**
     * Compares getVendorName exactly with the prefix, which still ends with its dash. A null or
     * empty prefix, or no match, gives null.
     */
    private AdVendor parseVendorByPrefix(String prefix) {
        if (!TextUtils.isEmpty(prefix)) {
            AdVendor vendors[] = AdVendor.values();
            for (AdVendor vendor : vendors) {
                if (vendor.getVendorName().equals(prefix)) {
                    return vendor;
                }
            }
        }

        return null;
    }


    private String[] parseIDValues(String unitId, String prefix) {
        String ids[] = null;
        if (prefix != null) {
            int length = prefix.length();
            String idWithExtra = unitId.substring(length);
            ids = idWithExtra.split("\\|");
        }

        return ids;
    }

    private String parseIdPrefix(String unitId) {
        String idPrefix = null;
        int index = unitId.indexOf("-");

        if (index != -1) {
            // The end bound index + 1 keeps the dash in the prefix, and only the first dash
            // counts, so "A-B-c" yields "A-".
            idPrefix = unitId.substring(0, index + 1);
            TLog.i("prefix====", idPrefix);
        }
        return idPrefix;
    }


    public AdVendor getVendor() {
        return vendor;
    }

    public void setVendor(AdVendor vendor) {
        this.vendor = vendor;
    }


    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }


    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * 分析供应商id
     *
     * @param unitId
     * @return
     */
    public static int paraseVendorCode(String unitId) {
        // Returns the matching vendor's code, or -1 when the id has no dash or its prefix matches
        // no vendor name.
        AdUnitEntry entry = createAdUnitEntry(unitId);
        String prefix = entry.prefix;

        if (!TextUtils.isEmpty(prefix)) {
            AdVendor vendors[] = AdVendor.values();
            for (AdVendor vendor : vendors) {
                if (vendor.getVendorName().equals(prefix)) {
                    return vendor.getVendorCode();
                }
            }


            return -1;
        }

        return -1;

    }

    /**
     * The reverse of paraseVendorCode: the first vendor whose code equals vendorCode gives its
     * name, and no match gives an empty string.
     */
    public static String getVendorKey(int vendorCode) {

        AdVendor vendors[] = AdVendor.values();
        for (AdVendor vendor : vendors) {
            if (vendor.getVendorCode() == vendorCode) {
                return vendor.getVendorName();
            }
        }

        return "";

    }


    protected String paraseForAppID(String AdsId) {
        return "";
    }

}
