/*
 * Legend of a graph: one line "name [unit]" per curve in its label colour, drawn in a light box
 * at the top left of the plot area.
 */
(function (SG) {
	var D = SG.draw;

	SG.labels = {
		/* items: [{text, color}] */
		draw: function (ctx, rect, items, textSize) {
			items = (items || []).filter(function (i) { return i && i.text; });
			if (items.length === 0) { return; }
			var size = textSize || 11, lineH = size + 4, w = 0;
			items.forEach(function (i) { w = Math.max(w, D.textWidth(ctx, i.text, size)); });
			var x = rect.x + 4, y = rect.y + 4;
			ctx.save();
			ctx.fillStyle = 'rgba(255,255,255,0.7)';
			ctx.fillRect(x, y, w + 8, items.length * lineH + 4);
			ctx.restore();
			items.forEach(function (i, n) {
				D.text(ctx, i.text, x + 4, y + 2 + n * lineH, { color: i.color, size: size, baseline: 'top' });
			});
		},
		/* The legend items of a list of ColoredGraph states. */
		fromGraphs: function (graphs) {
			return (graphs || []).filter(function (g) { return g.isLabelEnabled !== false; }).map(function (g) {
				return { text: g.name + (g.unit ? ' [' + g.unit + ']' : ''), color: g.labelColor || g.plotColor };
			});
		}
	};
})(window.SelsavelGraphs = window.SelsavelGraphs || {});
