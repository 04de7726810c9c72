/*
 * Spectrum graph: the spectrogram column under the cursor (pipe event 'spectrum') as a line,
 * level min..max (dB) on x and frequency on y, so it lines up beside the spectrogram. The x
 * axis can be zoomed by dragging; it is not shared with the time graphs.
 */
(function (SG) {
	var C = SG.C, D = SG.draw;

	function Spectrum(element, opts) {
		var self = this;
		opts = opts || {};
		opts.kind = 'spectrum';
		opts.group = 'level';
		opts.syncZoom = false;
		SG.ZoomCanvas.call(this, element, opts);
		this.min = -100; this.max = 0;
		this.strokeColor = 'black';
		this.column = null;
		this.onSpectrum = function (c) { self.column = c; self.redraw(); };
		this.pipe.on('spectrum', this.onSpectrum);
	}

	SG.extend(SG.ZoomCanvas, Spectrum, {
		setRange: function (min, max, strokeColor) {
			this.min = min; this.max = max;
			this.strokeColor = strokeColor || 'black';
			this.redraw();
		},
		setAxisLimits: function (axisId, initial, constraint) {
			var span = (this.max - this.min) || 1, self = this;
			var frac = function (m) { return [(m.min - self.min) / span, (m.max - self.min) / span]; };
			if (axisId === C.AXIS_X) {
				if (constraint) { this.zoomLimit = frac(constraint); }
				if (initial) { this.initialZoom = frac(initial); }
			}
		},
		levelRange: function () {
			var span = this.max - this.min;
			return [this.min + this.zoom[0] * span, this.min + this.zoom[1] * span];
		},
		drawContent: function (ctx, r) {
			var c = this.column;
			if (!c || !c.values || !c.values.length) { return; }
			var lr = this.levelRange(), n = c.values.length;
			ctx.save();
			ctx.beginPath();
			ctx.rect(r.x, r.y, r.w, r.h);
			ctx.clip();
			ctx.beginPath();
			for (var i = 0; i < n; i++) {
				var x = r.x + (c.values[i] - lr[0]) / (lr[1] - lr[0]) * r.w;
				var y = r.y + r.h - (i + 0.5) / n * r.h;
				if (i === 0) { ctx.moveTo(x, y); } else { ctx.lineTo(x, y); }
			}
			// edged in the text colour, so a light stroke (the state's default white) shows on a
			// transparent canvas over the light page as well as on a dark background
			ctx.strokeStyle = this.params.textColor;
			ctx.lineWidth = 3;
			ctx.stroke();
			ctx.strokeStyle = this.strokeColor;
			ctx.lineWidth = 1;
			ctx.stroke();
			ctx.restore();
		},
		drawAxes: function (ctx, r) {
			var p = this.params, lr = this.levelRange();
			ctx.strokeStyle = p.textColor;
			ctx.strokeRect(r.x + 0.5, r.y + 0.5, r.w - 1, r.h - 1);
			var step = D.niceStep(lr[1] - lr[0], Math.max(1, Math.floor(r.w / C.TICK_PX)));
			D.ticks(lr[0], lr[1], step).forEach(function (v) {
				var x = Math.round(r.x + (v - lr[0]) / (lr[1] - lr[0]) * r.w) + 0.5;
				D.line(ctx, x, r.y + r.h, x, r.y + r.h + 4, p.textColor);
				D.text(ctx, D.fmt(v, step), x, r.y + r.h + 5, { color: p.textColor, size: p.textSize, align: 'center', baseline: 'top' });
			});
			var c = this.column;
			if (c && c.maxFreq > c.minFreq) { this.drawYAxis(ctx, r, c.minFreq, c.maxFreq, 'left', p.textColor); }
		},
		destroy: function () {
			this.pipe.off('spectrum', this.onSpectrum);
			SG.ZoomCanvas.prototype.destroy.call(this);
		}
	});

	SG.Spectrum = Spectrum;
})(window.SelsavelGraphs = window.SelsavelGraphs || {});
