package app.pixely.pro

/**
 * Widget provider declaring no members of its own, so PixelyWidgetProvider supplies all behaviour.
 */
class PixelyWeatherWidget : PixelyWidgetProvider()
