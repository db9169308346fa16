package com.brinefen.sdk.imp.middle.data;

/**
 * The order the YoFi SDK pays; it carries the same fields as the juhe one.
 */
public class PayInfo extends com.norretia.juhesdk.middle.data.PayInfo {
}
