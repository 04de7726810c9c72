/*
 * Base of the canvas graphs: a canvas filling the component element, a plot rectangle inside
 * margins, an x zoom window (fractions 0..1 of the full x range) changed by dragging a range,
 * the mouse wheel or a double click (reset), plain axes, and a small button bar. Graphs of the
 * same pipe and group with syncZoom share their zoom window.
 * Subclasses override drawContent(ctx, rect) and may override onHover, onClick, drawOverlay.
 */
(function (SG) {
	var C = SG.C, D = SG.draw;

	SG.extend = function (Base, ctor, methods) {
		ctor.prototype = Object.create(Base.prototype);
		ctor.prototype.constructor = ctor;
		Object.keys(methods || {}).forEach(function (k) { ctor.prototype[k] = methods[k]; });
		return ctor;
	};

	function ZoomCanvas(element, opts) {
		var self = this;
		opts = opts || {};
		this.kind = opts.kind || 'graph';
		this.group = opts.group || 'time';
		this.syncZoom = opts.syncZoom !== false;
		this.params = SG.params(opts.params);
		this.pipe = SG.pipe(opts.pipeId || this.params.globalEventId);
		this.el = element;
		this.zoom = this.syncZoom ? this.pipe.state.zoom.slice() : [0, 1];
		this.initialZoom = [0, 1];
		this.zoomLimit = [0, 1];
		this.xMax = 1;
		this.yMin = 0; this.yMax = 1;
		this.margin = { left: C.MARGIN.left, right: C.MARGIN.right, top: C.MARGIN.top, bottom: C.MARGIN.bottom };
		this.drag = null;
		this.mouseX = null;

		this.root = document.createElement('div');
		this.root.style.cssText = 'position:relative;width:100%;height:100%;overflow:hidden;user-select:none;';
		this.canvas = document.createElement('canvas');
		this.canvas.style.cssText = 'position:absolute;left:0;top:0;cursor:crosshair;';
		this.bar = document.createElement('div');
		this.bar.style.cssText = 'position:absolute;right:2px;top:2px;white-space:nowrap;';
		this.root.appendChild(this.canvas);
		this.root.appendChild(this.bar);
		element.appendChild(this.root);

		this.handlers = {
			down: function (e) { self.mouseDown(e); },
			move: function (e) { self.mouseMove(e); },
			up: function (e) { self.mouseUp(e); },
			leave: function () { if (!self.drag) { self.mouseX = null; self.onHover(null); self.redraw(); } },
			wheel: function (e) { self.wheel(e); },
			dbl: function () { self.resetZoom(); },
			zoom: function (z, src) { if (src !== self && self.syncZoom) { self.setZoom(z[0], z[1], true); } },
			margins: function () { self.redraw(); }
		};
		this.canvas.addEventListener('mousedown', this.handlers.down);
		this.canvas.addEventListener('mousemove', this.handlers.move);
		this.canvas.addEventListener('mouseleave', this.handlers.leave);
		this.canvas.addEventListener('wheel', this.handlers.wheel);
		this.canvas.addEventListener('dblclick', this.handlers.dbl);
		window.addEventListener('mouseup', this.handlers.up);
		this.pipe.on('zoom', this.handlers.zoom);
		this.pipe.on('margins', this.handlers.margins);
		this.pipe.register(this);
	}

	ZoomCanvas.prototype = {
		constructor: ZoomCanvas,

		setParams: function (p) {
			this.params = SG.params(p);
			this.bar.style.display = this.params.showButtons ? '' : 'none';
			this.redraw();
		},

		/* Adds a button to the bar unless the parameters hide buttons; returns it. */
		addButton: function (label, title, fn) {
			var b = document.createElement('button');
			b.type = 'button';
			b.textContent = label;
			b.title = title || '';
			b.style.cssText = 'font-size:11px;line-height:14px;padding:0 4px;margin-left:2px;cursor:pointer;' +
				'background:rgba(255,255,255,0.85);border:1px solid #aaa;border-radius:3px;';
			b.addEventListener('mousedown', function (e) { e.stopPropagation(); });
			b.addEventListener('click', function (e) { e.stopPropagation(); fn(b); });
			this.bar.appendChild(b);
			this.bar.style.display = this.params.showButtons ? '' : 'none';
			return b;
		},

		size: function () {
			return { w: this.el.clientWidth || this.root.clientWidth, h: this.el.clientHeight || this.root.clientHeight };
		},

		/* The plot rectangle; left and right margins are aligned with the pipe's group. */
		rect: function () {
			var s = this.size();
			var m = SG.margins ? SG.margins.merged(this.pipe, this.group, this, this.margin) : this.margin;
			return { x: m.left, y: m.top, w: Math.max(1, s.w - m.left - m.right), h: Math.max(1, s.h - m.top - m.bottom) };
		},

		/* Fraction of the full x range under canvas pixel px. */
		pxToFraction: function (px) {
			var r = this.rect();
			return this.zoom[0] + (px - r.x) / r.w * (this.zoom[1] - this.zoom[0]);
		},
		fractionToPx: function (f) {
			var r = this.rect();
			return r.x + (f - this.zoom[0]) / (this.zoom[1] - this.zoom[0]) * r.w;
		},

		/* Sets the zoom window (fractions of the full range); silent: not sent to the pipe. */
		setZoom: function (x0, x1, silent) {
			var lo = this.zoomLimit[0], hi = this.zoomLimit[1];
			if (x1 < x0) { var t = x0; x0 = x1; x1 = t; }
			x0 = Math.max(lo, x0); x1 = Math.min(hi, x1);
			if (x1 - x0 < C.MIN_ZOOM) { x1 = Math.min(hi, x0 + C.MIN_ZOOM); x0 = x1 - C.MIN_ZOOM; }
			if (x0 === this.zoom[0] && x1 === this.zoom[1]) { return; }
			this.zoom = [x0, x1];
			if (this.syncZoom) {
				this.pipe.state.zoom = [x0, x1];
				if (!silent) { this.pipe.emit('zoom', [x0, x1], this); }
			}
			this.onZoomChanged(x0, x1);
			this.redraw();
		},
		resetZoom: function () { this.setZoom(this.initialZoom[0], this.initialZoom[1]); },
		/* Hook: called after each zoom change (the connectors send it to the server). */
		onZoomChanged: function () {},

		/* Axis limits from the shared state; axis '0' is x in x units, others the value axes. */
		setAxisLimits: function (axisId, initial, constraint) {
			if (axisId === C.AXIS_X) {
				var m = this.xMax > 0 ? this.xMax : 1;
				if (constraint) { this.zoomLimit = [Math.max(0, constraint.min / m), Math.min(1, constraint.max / m)]; }
				if (initial) { this.initialZoom = [initial.min / m, initial.max / m]; }
			} else {
				this.yOverride = this.yOverride || {};
				this.yOverride[axisId] = initial || constraint || null;
			}
		},

		mouseDown: function (e) {
			if (e.button !== 0) { return; }
			this.drag = { start: e.offsetX, now: e.offsetX };
			e.preventDefault();
		},
		mouseMove: function (e) {
			this.mouseX = e.offsetX;
			if (this.drag) { this.drag.now = e.offsetX; } else { this.onHover(this.pxToFraction(e.offsetX)); }
			this.redraw();
		},
		mouseUp: function (e) {
			var d = this.drag;
			if (!d) { return; }
			this.drag = null;
			if (Math.abs(d.now - d.start) >= C.MIN_DRAG_PX) {
				this.setZoom(this.pxToFraction(d.start), this.pxToFraction(d.now));
			} else if (e.target === this.canvas) {
				this.onClick(this.pxToFraction(d.start), e);
			}
			this.redraw();
		},
		wheel: function (e) {
			e.preventDefault();
			var f = this.pxToFraction(e.offsetX);
			var k = e.deltaY > 0 ? 1.25 : 0.8;
			this.setZoom(f - (f - this.zoom[0]) * k, f + (this.zoom[1] - f) * k);
		},
		onHover: function () {},
		onClick: function () {},

		/* Redraws once in the next animation frame. */
		redraw: function () {
			var self = this;
			if (this.pending) { return; }
			this.pending = true;
			window.requestAnimationFrame(function () { self.pending = false; self.render(); });
		},
		resize: function () { this.redraw(); },

		render: function () {
			var s = this.size();
			if (!(s.w > 0 && s.h > 0)) { return; }
			var ctx = D.setup(this.canvas, s.w, s.h);
			D.fill(ctx, 0, 0, s.w, s.h, this.params.backgroundColor);
			var r = this.rect();
			this.drawContent(ctx, r);
			this.drawAxes(ctx, r);
			this.drawOverlay(ctx, r);
			if (this.drag) {
				var a = Math.min(this.drag.start, this.drag.now);
				ctx.fillStyle = C.SELECTION_FILL;
				ctx.fillRect(a, r.y, Math.abs(this.drag.now - this.drag.start), r.h);
			}
		},
		drawContent: function () {},
		drawOverlay: function () {},

		/* x ticks of the visible range in x units. */
		xTicks: function (r) {
			var a = this.zoom[0] * this.xMax, b = this.zoom[1] * this.xMax;
			var step = D.niceStep(b - a, Math.max(1, Math.floor(r.w / C.TICK_PX)));
			return { step: step, values: D.ticks(a, b, step) };
		},
		xLabel: function (v, step) { return D.fmt(v, step); },

		/* Plain axes: frame, x ticks with labels below, y ticks of yMin..yMax on the left. */
		drawAxes: function (ctx, r) {
			var p = this.params, self = this;
			ctx.strokeStyle = p.textColor;
			ctx.lineWidth = 1;
			ctx.strokeRect(r.x + 0.5, r.y + 0.5, r.w - 1, r.h - 1);
			var xt = this.xTicks(r);
			xt.values.forEach(function (v) {
				var x = Math.round(self.fractionToPx(v / self.xMax)) + 0.5;
				D.line(ctx, x, r.y + r.h, x, r.y + r.h + 4, p.textColor);
				D.text(ctx, self.xLabel(v, xt.step), x, r.y + r.h + 5, { color: p.textColor, size: p.textSize, align: 'center', baseline: 'top' });
			});
			this.drawYAxis(ctx, r, this.yMin, this.yMax, 'left', p.textColor);
		},

		drawYAxis: function (ctx, r, min, max, side, color, unit) {
			if (!(max > min)) { return; }
			var p = this.params;
			var step = D.niceStep(max - min, Math.max(1, Math.floor(r.h / 30)));
			var left = side !== 'right';
			var xa = left ? r.x : r.x + r.w;
			D.ticks(min, max, step).forEach(function (v) {
				var y = Math.round(r.y + r.h - (v - min) / (max - min) * r.h) + 0.5;
				D.line(ctx, xa, y, xa + (left ? -4 : 4), y, color);
				D.text(ctx, D.fmt(v, step), xa + (left ? -6 : 6), y, { color: color, size: p.textSize, align: left ? 'right' : 'left', baseline: 'middle' });
			});
			if (unit) {
				// unit (or axis title) turned upright along the outer edge of the margin
				D.text(ctx, unit, left ? 2 : xa + this.margin.right - 2, r.y + r.h / 2,
					{ color: color, size: p.textSize, baseline: left ? 'top' : 'bottom', align: 'center', rotate: -Math.PI / 2 });
			}
		},

		destroy: function () {
			this.canvas.removeEventListener('mousedown', this.handlers.down);
			window.removeEventListener('mouseup', this.handlers.up);
			this.pipe.off('zoom', this.handlers.zoom);
			this.pipe.off('margins', this.handlers.margins);
			this.pipe.unregister(this);
			if (SG.margins) { SG.margins.remove(this.pipe, this); }
			if (this.root.parentNode) { this.root.parentNode.removeChild(this.root); }
		}
	};

	SG.ZoomCanvas = ZoomCanvas;
})(window.SelsavelGraphs = window.SelsavelGraphs || {});
