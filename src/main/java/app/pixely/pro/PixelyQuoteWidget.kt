/*
 * Widget provider whose only change from PixelyWidgetProvider is setting refreshOnTap to true.
 */
package app.pixely.pro

class PixelyQuoteWidget : PixelyWidgetProvider() {
    override val refreshOnTap = true
}
