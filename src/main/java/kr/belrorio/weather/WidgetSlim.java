package kr.belrorio.weather;

public class WidgetSlim extends WidgetSmall { @Override int large() { return 2; } }
