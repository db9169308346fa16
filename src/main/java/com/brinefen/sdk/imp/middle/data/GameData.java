package com.brinefen.sdk.imp.middle.data;

/**
 * The role data the YoFi SDK reports; it carries the same fields as the juhe one.
 */
public class GameData extends com.norretia.juhesdk.middle.data.GameData {
}
