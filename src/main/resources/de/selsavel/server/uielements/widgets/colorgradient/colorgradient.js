/*
 * Colour scale strip below the spectrum (ColorGradientComponent, state colorList of ColorNode
 * {position, color} and globalEventId): the gradient from position 0 (lowest level) to 1
 * (highest), aligned with the spectrum's plot area through the margin registry.
 */
(function (SG) {
	var D = SG.draw;

	function ColorGradient(element, pipeId) {
		var self = this;
		this.el = element;
		this.pipe = SG.pipe(pipeId);
		this.kind = 'colorgradient';
		this.colors = [];
		this.canvas = document.createElement('canvas');
		this.canvas.style.cssText = 'display:block;';
		element.appendChild(this.canvas);
		this.redraw = function () {
			if (self.pending) { return; }
			self.pending = true;
			window.requestAnimationFrame(function () { self.pending = false; self.render(); });
		};
		this.pipe.on('margins', this.redraw);
		this.pipe.on('members', this.redraw);
		this.pipe.register(this);
	}

	ColorGradient.prototype.setColors = function (list) {
		this.colors = list || [];
		this.redraw();
	};

	ColorGradient.prototype.render = function () {
		var w = this.el.clientWidth, h = this.el.clientHeight;
		if (!(w > 0 && h > 0)) { return; }
		var ctx = D.setup(this.canvas, w, h);
		var m = this.pipe.find('spectrum').length ? SG.margins.get(this.pipe, 'level') : { left: 0, right: 0 };
		var x0 = m.left, pw = Math.max(1, w - m.left - m.right);
		var tab = D.gradientTable(this.colors, Math.max(2, Math.round(pw)));
		for (var i = 0; i < tab.length / 4; i++) {
			ctx.fillStyle = 'rgb(' + tab[i * 4] + ',' + tab[i * 4 + 1] + ',' + tab[i * 4 + 2] + ')';
			ctx.fillRect(x0 + i, 1, 1, h - 2);
		}
		ctx.strokeStyle = '#888';
		ctx.strokeRect(x0 + 0.5, 0.5, pw - 1, h - 1);
	};

	ColorGradient.prototype.destroy = function () {
		this.pipe.off('margins', this.redraw);
		this.pipe.off('members', this.redraw);
		this.pipe.unregister(this);
		if (this.canvas.parentNode) { this.canvas.parentNode.removeChild(this.canvas); }
	};

	SG.ColorGradient = ColorGradient;
})(window.SelsavelGraphs = window.SelsavelGraphs || {});

window.de_selsavel_server_uielements_widgets_colorgradient_ColorGradientComponent = function () {
	var SG = window.SelsavelGraphs;
	var connector = this;
	var gradient = new SG.ColorGradient(this.getElement(), this.getState().globalEventId);
	this.addResizeListener(this.getElement(), gradient.redraw);
	this.onStateChange = function () { gradient.setColors(connector.getState().colorList); };
	this.onUnregister = function () { gradient.destroy(); };
};
