/*
 * Timeline strip below the spectrogram (TimelineComponent, state globalEventId): the time ticks
 * of the pipe's zoom window, aligned with the time graphs' plot area, with the mouse cursor and
 * the audio position marked. Uses the shared canvas helpers, registry and margin registry.
 */
(function (SG) {
	var D = SG.draw;

	function Timeline(element, pipeId) {
		var self = this;
		this.el = element;
		this.pipe = SG.pipe(pipeId);
		this.kind = 'timeline';
		this.canvas = document.createElement('canvas');
		this.canvas.style.cssText = 'display:block;';
		element.appendChild(this.canvas);
		this.redraw = function () {
			if (self.pending) { return; }
			self.pending = true;
			window.requestAnimationFrame(function () { self.pending = false; self.render(); });
		};
		['zoom', 'cursor', 'audio', 'margins', 'members', 'datareset'].forEach(function (t) { self.pipe.on(t, self.redraw); });
		this.pipe.register(this);
	}

	Timeline.prototype.render = function () {
		var w = this.el.clientWidth, h = this.el.clientHeight;
		if (!(w > 0 && h > 0)) { return; }
		var ctx = D.setup(this.canvas, w, h);
		var s = this.pipe.state, m = SG.margins.get(this.pipe, 'time');
		var x0 = m.left, pw = Math.max(1, w - m.left - m.right);
		var dur = s.duration > 0 ? s.duration : 1;
		var a = s.zoom[0] * dur, b = s.zoom[1] * dur;
		var toX = function (f) { return x0 + (f - s.zoom[0]) / (s.zoom[1] - s.zoom[0]) * pw; };
		var size = Math.max(7, Math.min(10, h - 3));
		D.line(ctx, x0, 0.5, x0 + pw, 0.5, '#888');
		var step = D.niceStep(b - a, Math.max(1, Math.floor(pw / 70)));
		D.ticks(a, b, step).forEach(function (v) {
			var x = Math.round(toX(v / dur)) + 0.5;
			D.line(ctx, x, 0, x, 3, '#666');
			D.text(ctx, D.timeLabel(v, step), x, h - 1, { size: size, align: 'center', color: '#444' });
		});
		[[s.cursor, 'grey'], [s.audio, 'black']].forEach(function (c) {
			if (c[0] === null || c[0] === undefined || c[0] < s.zoom[0] || c[0] > s.zoom[1]) { return; }
			var x = toX(c[0]);
			ctx.fillStyle = c[1];
			ctx.beginPath(); ctx.moveTo(x - 4, 0); ctx.lineTo(x + 4, 0); ctx.lineTo(x, 5); ctx.closePath(); ctx.fill();
		});
	};

	Timeline.prototype.destroy = function () {
		var self = this;
		['zoom', 'cursor', 'audio', 'margins', 'members', 'datareset'].forEach(function (t) { self.pipe.off(t, self.redraw); });
		this.pipe.unregister(this);
		if (this.canvas.parentNode) { this.canvas.parentNode.removeChild(this.canvas); }
	};

	SG.Timeline = Timeline;
})(window.SelsavelGraphs = window.SelsavelGraphs || {});

window.de_selsavel_server_uielements_widgets_timeline_TimelineComponent = function () {
	var SG = window.SelsavelGraphs;
	var timeline = new SG.Timeline(this.getElement(), this.getState().globalEventId);
	this.addResizeListener(this.getElement(), timeline.redraw);
	this.onStateChange = function () { timeline.redraw(); };
	this.onUnregister = function () { timeline.destroy(); };
};
