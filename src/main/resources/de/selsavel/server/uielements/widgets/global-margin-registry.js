/*
 * Keeps the plot areas of the graphs of one pipe aligned: every graph reports the left and
 * right margin it needs, and all graphs of the same group use the largest ones. When the largest
 * margins change, the pipe gets the event 'margins' and the graphs redraw.
 */
(function (SG) {
	function table(pipe) {
		return pipe.state.margins || (pipe.state.margins = { wanted: [], merged: {} });
	}

	SG.margins = {
		/* Records what member wants in its group and returns the aligned margins. */
		merged: function (pipe, group, member, want) {
			var t = table(pipe);
			var entry = t.wanted.filter(function (w) { return w.member === member; })[0];
			if (!entry) { entry = { member: member }; t.wanted.push(entry); }
			entry.group = group;
			entry.left = want.left;
			entry.right = want.right;
			var left = 0, right = 0;
			t.wanted.forEach(function (w) {
				if (w.group === group) { left = Math.max(left, w.left); right = Math.max(right, w.right); }
			});
			var old = t.merged[group];
			t.merged[group] = { left: left, right: right };
			if (old && (old.left !== left || old.right !== right)) {
				setTimeout(function () { pipe.emit('margins', group, member); }, 0);
			}
			return { left: left, right: right, top: want.top, bottom: want.bottom };
		},
		/* The aligned margins of a group without reporting any (for strips like the timeline). */
		get: function (pipe, group) {
			return table(pipe).merged[group] || { left: SG.C.MARGIN.left, right: SG.C.MARGIN.right };
		},
		remove: function (pipe, member) {
			var t = table(pipe);
			t.wanted = t.wanted.filter(function (w) { return w.member !== member; });
		}
	};
})(window.SelsavelGraphs = window.SelsavelGraphs || {});
