/* Hit testing for vertical cursors: tells which cursor line lies under the mouse. */
(function (SG) {
	var TOLERANCE_PX = 5;

	function CursorHitbox() {
		this.items = [];
	}
	/* Starts a new frame: the cursors drawn in it are added again with add(). */
	CursorHitbox.prototype.clear = function () { this.items = []; };
	CursorHitbox.prototype.add = function (name, x) { this.items.push({ name: name, x: x }); };
	/* Name of the cursor within the tolerance of x, the nearest first, or null. */
	CursorHitbox.prototype.hit = function (x) {
		var best = null, bestD = TOLERANCE_PX + 1;
		this.items.forEach(function (it) {
			var d = Math.abs(it.x - x);
			if (d < bestD) { best = it.name; bestD = d; }
		});
		return best;
	};

	SG.CursorHitbox = CursorHitbox;
})(window.SelsavelGraphs = window.SelsavelGraphs || {});
