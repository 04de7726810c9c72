/* Level graph: the ColoredGraph level curves as lines with the area below them lightly filled. */
(function (SG) {
	function LevelGraph(element, opts) {
		opts = opts || {};
		opts.kind = 'levelgraph';
		opts.fill = true;
		SG.ColoredGraphCanvas.call(this, element, opts);
	}
	SG.extend(SG.ColoredGraphCanvas, LevelGraph, {});
	SG.LevelGraph = LevelGraph;
})(window.SelsavelGraphs = window.SelsavelGraphs || {});
