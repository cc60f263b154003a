/*
 * Large widget variant: same behaviour as WidgetSmall, rendered with mode 1.
 */
package kr.belrorio.weather;

public class WidgetLarge extends WidgetSmall { @Override int mode() { return 1; } }
