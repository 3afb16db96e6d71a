/*
 * Widget provider declaring no members of its own, so PixelyWidgetProvider supplies all behaviour.
 */
package app.pixely.pro

class PixelyRoutinesWideWidget : PixelyWidgetProvider()
