/*
 * Slim widget variant: same behaviour as WidgetSmall, rendered with mode 2.
 */
package kr.belrorio.weather;

public class WidgetSlim extends WidgetSmall { @Override int mode() { return 2; } }
