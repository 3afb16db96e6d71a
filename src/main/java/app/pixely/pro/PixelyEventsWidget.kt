/*
 * Widget provider whose only change from PixelyWidgetProvider is setting picksEventOnTap to true.
 */
package app.pixely.pro

class PixelyEventsWidget : PixelyWidgetProvider() {
    override val picksEventOnTap = true
}
