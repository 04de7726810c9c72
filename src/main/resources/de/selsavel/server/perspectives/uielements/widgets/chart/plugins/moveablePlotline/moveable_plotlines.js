/*
 * Extension connector of MoveablePlotlines (extends a Vaadin Charts chart). Server functions:
 * enableMovablePlotlines(xAxis, axisIndex, plotLineId, updateLabel) makes a plot line draggable,
 * notifyRenderingFinished() answers with the callback renderingFinished() once the chart is
 * drawn. Dropping a dragged line calls the callback plotLineMoved(plotLineId, newValue).
 * Dragging needs the Highcharts chart of the real Vaadin Charts client; with the project's chart
 * stand-in (which shows the configuration as text) there is no line to drag, and only the
 * rendering hand-shake runs. Uses jQuery(...).on/off (jquery-3.3.1.min.js, loaded after this file).
 */
window.de_selsavel_server_perspectives_uielements_widgets_chart_plugins_moveablePlotline_MoveablePlotlines = function () {
	var connector = this;
	var RETRIES = 10, RETRY_MS = 300;

	function findChart() {
		var H = window.Highcharts;
		var el = connector.getElement(connector.getParentId());
		if (!H || !H.charts || !el) { return null; }
		return H.charts.filter(function (c) { return c && c.renderTo && el.contains(c.renderTo); })[0] || null;
	}

	function findLine(axis, id) {
		return (axis.plotLinesAndBands || []).filter(function (p) { return p.id === id; })[0];
	}

	/* Makes the plot line draggable; false when the chart or line is not drawn (yet). */
	function attach(cfg, id) {
		var chart = findChart();
		var axis = chart && (cfg.xAxis ? chart.xAxis : chart.yAxis)[cfg.axisIndex];
		var line = axis && findLine(axis, id);
		if (!line || !line.svgElem) { return false; }
		var node = line.svgElem.element;
		if (node.selsavelMoveable) { return true; }
		node.selsavelMoveable = true;
		node.style.cursor = cfg.xAxis ? 'ew-resize' : 'ns-resize';
		window.jQuery(node).on('mousedown', function (e) {
			e.preventDefault();
			e.stopPropagation();
			var start = cfg.xAxis ? e.clientX : e.clientY;
			var startPx = axis.toPixels(line.options.value);
			var delta = 0;
			function move(ev) {
				delta = (cfg.xAxis ? ev.clientX : ev.clientY) - start;
				line.svgElem.attr(cfg.xAxis ? { translateX: delta } : { translateY: delta });
			}
			function up() {
				window.jQuery(document).off('mousemove', move).off('mouseup', up);
				var value = axis.toValue(startPx + delta);
				var options = {};
				Object.keys(line.options).forEach(function (k) { options[k] = line.options[k]; });
				options.value = value;
				if (cfg.updateLabel && options.label) {
					options.label = Object.assign({}, options.label, { text: window.Highcharts.numberFormat(value, 2) });
				}
				axis.removePlotLine(id);
				axis.addPlotLine(options);
				connector.plotLineMoved(id, value);
				setTimeout(function () { attach(cfg, id); }, 0);
			}
			window.jQuery(document).on('mousemove', move).on('mouseup', up);
		});
		return true;
	}

	this.enableMovablePlotlines = function (xAxis, axisIndex, plotLineId, updateLabel) {
		var cfg = { xAxis: xAxis, axisIndex: axisIndex, updateLabel: updateLabel };
		var tries = 0;
		(function tryAttach() {
			if (attach(cfg, plotLineId)) { return; }
			if (++tries < RETRIES && window.Highcharts) { setTimeout(tryAttach, RETRY_MS); }
		})();
	};

	this.notifyRenderingFinished = function () {
		setTimeout(function () { connector.renderingFinished(); }, 0);
	};
};
