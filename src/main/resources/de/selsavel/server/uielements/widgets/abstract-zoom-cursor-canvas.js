/*
 * Adds the mouse cursor to the zoom canvas: a vertical line at the mouse position, shared by all
 * graphs of the pipe (event 'cursor' with the fraction of the full x range, or null). With the
 * parameter fixedCursor the line stays where the user clicked instead of following the mouse.
 */
(function (SG) {
	var D = SG.draw;

	function ZoomCursorCanvas(element, opts) {
		var self = this;
		SG.ZoomCanvas.call(this, element, opts);
		this.hitbox = new SG.CursorHitbox();
		this.onCursor = function () { self.redraw(); };
		this.pipe.on('cursor', this.onCursor);
	}

	SG.extend(SG.ZoomCanvas, ZoomCursorCanvas, {
		setCursor: function (f) {
			this.pipe.state.cursor = f;
			this.pipe.emit('cursor', f, this);
		},
		onHover: function (f) {
			if (!this.params.fixedCursor) { this.setCursor(f); }
		},
		onClick: function (f) {
			if (this.params.fixedCursor) { this.setCursor(f); }
		},
		/* Draws a vertical line at fraction f with an optional label at its top; returns its x. */
		drawCursorLine: function (ctx, r, f, color, label, width) {
			if (f === null || f === undefined || f < this.zoom[0] || f > this.zoom[1]) { return null; }
			var x = Math.round(this.fractionToPx(f)) + 0.5;
			D.line(ctx, x, r.y, x, r.y + r.h, color, width || 1);
			if (label) {
				var right = x > r.x + r.w - 60;
				D.text(ctx, label, x + (right ? -3 : 3), r.y + 2, { color: color, size: this.params.textSize, align: right ? 'right' : 'left', baseline: 'top' });
			}
			return x;
		},
		drawOverlay: function (ctx, r) {
			this.hitbox.clear();
			var f = this.pipe.state.cursor;
			var x = this.drawCursorLine(ctx, r, f, this.params.mouseCursorColor, f === null ? null : this.xLabel(f * this.xMax, this.xTicks(r).step / 10));
			if (x !== null) { this.hitbox.add('mouse', x); }
		},
		destroy: function () {
			this.pipe.off('cursor', this.onCursor);
			SG.ZoomCanvas.prototype.destroy.call(this);
		}
	});

	SG.ZoomCursorCanvas = ZoomCursorCanvas;
})(window.SelsavelGraphs = window.SelsavelGraphs || {});
