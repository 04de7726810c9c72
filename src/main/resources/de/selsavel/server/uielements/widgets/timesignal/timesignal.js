/* Time signal graph: the ColoredGraph curves of the signal as plain lines around a zero line. */
(function (SG) {
	function TimeSignal(element, opts) {
		opts = opts || {};
		opts.kind = 'timesignal';
		opts.fill = false;
		SG.ColoredGraphCanvas.call(this, element, opts);
	}
	SG.extend(SG.ColoredGraphCanvas, TimeSignal, {});
	SG.TimeSignal = TimeSignal;
})(window.SelsavelGraphs = window.SelsavelGraphs || {});
