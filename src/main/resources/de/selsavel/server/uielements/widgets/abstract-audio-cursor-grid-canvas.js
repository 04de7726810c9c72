/*
 * Adds configurable axis ticks and a light grid to the audio cursor canvas. The server sets them
 * through CanvasRpc: addAxisTicks (fixed interval), setDynamicAxisTicks (the smallest intervals
 * whose ticks stay at least minTickSeparation px apart, at most maxTickTypesShown of them) and
 * removeAxisTicks. Axes without such ticks get automatic ones.
 * Subclasses give their value ranges with yRange(axisId) -> {min, max, color, unit} or null.
 */
(function (SG) {
	var C = SG.C, D = SG.draw;

	function GridCanvas(element, opts) {
		SG.AudioCursorCanvas.call(this, element, opts);
		this.staticTicks = {};
		this.dynamicTicks = {};
		this.xTitle = null;
	}

	SG.extend(SG.AudioCursorCanvas, GridCanvas, {
		addAxisTicks: function (axisId, cfg) {
			axisId = String(axisId);
			(this.staticTicks[axisId] = this.staticTicks[axisId] || []).push(cfg);
			this.redraw();
		},
		setDynamicAxisTicks: function (axisId, configs, minSep, maxTypes) {
			this.dynamicTicks[String(axisId)] = { configs: (configs || []).slice().sort(function (a, b) { return a.interval - b.interval; }), minSep: minSep, maxTypes: maxTypes };
			this.redraw();
		},
		removeAxisTicks: function () {
			this.staticTicks = {};
			this.redraw();
		},

		/* The tick configurations of an axis for the given pixels per axis unit. */
		tickConfigs: function (axisId, pxPerUnit) {
			var out = (this.staticTicks[axisId] || []).slice();
			var dyn = this.dynamicTicks[axisId];
			if (dyn) {
				out = out.concat(dyn.configs.filter(function (c) {
					return c.interval > 0 && c.interval * pxPerUnit >= dyn.minSep;
				}).slice(0, Math.max(1, dyn.maxTypes || 1)));
			}
			return out.filter(function (c) { return c && c.interval > 0 && pxPerUnit * c.interval >= 2; });
		},

		yRange: function (axisId) {
			return axisId === C.AXIS_Y_LEFT ? { min: this.yMin, max: this.yMax, color: this.params.textColor } : null;
		},

		drawAxes: function (ctx, r) {
			var p = this.params, self = this;
			ctx.strokeStyle = p.textColor;
			ctx.lineWidth = 1;
			ctx.strokeRect(r.x + 0.5, r.y + 0.5, r.w - 1, r.h - 1);

			// x axis (in x units, e.g. seconds)
			var a = this.zoom[0] * this.xMax, b = this.zoom[1] * this.xMax;
			var xCfg = this.tickConfigs(C.AXIS_X, r.w / ((b - a) || 1));
			var toX = function (v) { return Math.round(self.fractionToPx(v / self.xMax)) + 0.5; };
			if (xCfg.length === 0) {
				var xt = this.xTicks(r);
				xCfg = [{ interval: xt.step, tickLength: 4, tickWidth: 1, hasLabels: true, color: p.textColor }];
			}
			xCfg.forEach(function (c) {
				D.ticks(a, b, c.interval).forEach(function (v) {
					var x = toX(v);
					D.line(ctx, x, r.y, x, r.y + r.h, 'rgba(128,128,128,0.15)');
					D.line(ctx, x, r.y + r.h, x, r.y + r.h + (c.tickLength || 4), c.color || p.textColor, c.tickWidth || 1);
					if (c.hasLabels) {
						D.text(ctx, self.xLabel(v, c.interval), x, r.y + r.h + 5, { color: c.color || p.textColor, size: p.textSize, align: 'center', baseline: 'top' });
					}
				});
			});
			if (this.xTitle) {
				D.text(ctx, this.xTitle, r.x + r.w, r.y + r.h - 3, { color: p.textColor, size: p.textSize, align: 'right' });
			}

			// value axes
			[C.AXIS_Y_LEFT, C.AXIS_Y_RIGHT].forEach(function (id) {
				var yr = self.yRange(id);
				if (!yr || !(yr.max > yr.min)) { return; }
				var cfg = self.tickConfigs(id, r.h / (yr.max - yr.min));
				if (cfg.length === 0) {
					self.drawYAxis(ctx, r, yr.min, yr.max, id === C.AXIS_Y_LEFT ? 'left' : 'right', yr.color || p.textColor, yr.unit);
					return;
				}
				var left = id === C.AXIS_Y_LEFT, xa = left ? r.x : r.x + r.w;
				cfg.forEach(function (c) {
					D.ticks(yr.min, yr.max, c.interval).forEach(function (v) {
						var y = Math.round(r.y + r.h - (v - yr.min) / (yr.max - yr.min) * r.h) + 0.5;
						D.line(ctx, r.x, y, r.x + r.w, y, 'rgba(128,128,128,0.15)');
						D.line(ctx, xa, y, xa + (left ? -1 : 1) * (c.tickLength || 4), y, c.color || yr.color, c.tickWidth || 1);
						if (c.hasLabels) {
							D.text(ctx, D.fmt(v, c.interval), xa + (left ? -6 : 6), y, { color: c.color || yr.color, size: p.textSize, align: left ? 'right' : 'left', baseline: 'middle' });
						}
					});
				});
			});
		}
	});

	SG.GridCanvas = GridCanvas;
})(window.SelsavelGraphs = window.SelsavelGraphs || {});

/*
 * A grid canvas drawing a list of ColoredGraph states (values, plotColor, labelColor, min, max,
 * initialMinValue, initialMaxValue, name, unit, isLabelEnabled, showOnYAxis) as curves. The
 * values cover the x window dataWindow (fractions of the full range) that the server scaled
 * them to; the first and second graph shown on a y axis give the left and right axis.
 */
(function (SG) {
	var C = SG.C, D = SG.draw;

	function ColoredGraphCanvas(element, opts) {
		SG.GridCanvas.call(this, element, opts);
		this.graphs = [];
		this.dataWindow = [0, 1];
		this.fill = !!(opts && opts.fill);
	}

	SG.extend(SG.GridCanvas, ColoredGraphCanvas, {
		setGraphs: function (graphs) {
			this.graphs = graphs || [];
			this.margin.right = this.axisGraph(C.AXIS_Y_RIGHT) ? C.MARGIN.left : C.MARGIN.right;
			this.redraw();
		},
		axisGraph: function (axisId) {
			var shown = this.graphs.filter(function (g) { return g.showOnYAxis !== false; });
			return axisId === C.AXIS_Y_LEFT ? shown[0] : axisId === C.AXIS_Y_RIGHT ? shown[1] : null;
		},
		/* Value range of a graph: its initial range if valid, else min..max. */
		graphRange: function (g) {
			if (g.initialMaxValue > g.initialMinValue) { return { min: g.initialMinValue, max: g.initialMaxValue }; }
			if (g.max > g.min) { return { min: g.min, max: g.max }; }
			return { min: g.min - 1, max: g.max + 1 };
		},
		yRange: function (axisId) {
			var g = this.axisGraph(axisId);
			if (!g) { return null; }
			var o = this.yOverride && this.yOverride[axisId];
			var r = o && o.max > o.min ? { min: o.min, max: o.max } : this.graphRange(g);
			r.color = g.labelColor || this.params.textColor;
			r.unit = g.unit;
			return r;
		},
		drawContent: function (ctx, r) {
			var self = this, span = this.zoom[1] - this.zoom[0];
			var from = (this.dataWindow[0] - this.zoom[0]) / span, to = (this.dataWindow[1] - this.zoom[0]) / span;
			var left = this.yRange(C.AXIS_Y_LEFT);
			if (!this.fill && left && left.min < 0 && left.max > 0) {
				var y0 = Math.round(r.y + r.h - (0 - left.min) / (left.max - left.min) * r.h) + 0.5;
				D.line(ctx, r.x, y0, r.x + r.w, y0, 'rgba(128,128,128,0.6)');
			}
			this.graphs.forEach(function (g) {
				var axis = g === self.axisGraph(C.AXIS_Y_LEFT) ? C.AXIS_Y_LEFT : g === self.axisGraph(C.AXIS_Y_RIGHT) ? C.AXIS_Y_RIGHT : null;
				var gr = axis ? self.yRange(axis) : self.graphRange(g);
				D.series(ctx, r, g.values, gr.min, gr.max, g.plotColor || 'black', { from: from, to: to, fill: self.fill });
			});
			if (this.graphs.length === 0) {
				D.text(ctx, '\u2014', r.x + r.w / 2, r.y + r.h / 2, { color: this.params.textColor, size: this.params.textSize, align: 'center', baseline: 'middle' });
			}
			SG.labels.draw(ctx, r, SG.labels.fromGraphs(this.graphs), this.params.textSize);
		}
	});

	SG.ColoredGraphCanvas = ColoredGraphCanvas;
})(window.SelsavelGraphs = window.SelsavelGraphs || {});
