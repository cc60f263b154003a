package kr.belrorio.weather;

public class WidgetLarge extends WidgetSmall { @Override int large() { return 1; } }
