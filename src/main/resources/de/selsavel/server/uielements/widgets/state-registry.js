/*
 * Shared registry of the canvas graphs. Graphs with the same globalEventId share one "pipe":
 * they exchange zoom, cursor, audio and margin events through it, and remember common values
 * (full duration, zoom window, cursor position, which of level graph / time signal is shown).
 */
(function (SG) {
	var pipes = {};

	function Pipe(id) {
		this.id = id;
		this.listeners = {};
		this.members = [];
		this.state = { zoom: [0, 1], cursor: null, audio: null, duration: 0, activeView: 'levelgraph' };
	}
	Pipe.prototype.on = function (type, fn) {
		(this.listeners[type] = this.listeners[type] || []).push(fn);
	};
	Pipe.prototype.off = function (type, fn) {
		var l = this.listeners[type] || [];
		var i = l.indexOf(fn);
		if (i >= 0) { l.splice(i, 1); }
	};
	/* Calls every listener of the type; the source object is passed so it can skip its own event. */
	Pipe.prototype.emit = function (type, data, source) {
		(this.listeners[type] || []).slice().forEach(function (fn) {
			try { fn(data, source); } catch (e) { console.error('graph pipe listener failed', type, e); }
		});
	};
	Pipe.prototype.register = function (member) {
		if (this.members.indexOf(member) < 0) { this.members.push(member); }
		this.emit('members', this.members);
	};
	Pipe.prototype.unregister = function (member) {
		var i = this.members.indexOf(member);
		if (i >= 0) { this.members.splice(i, 1); }
		this.emit('members', this.members);
	};
	Pipe.prototype.find = function (kind) {
		return this.members.filter(function (m) { return m.kind === kind; });
	};

	SG.pipe = function (id) {
		id = id || 'defaultGlobalEventPipeId';
		return pipes[id] || (pipes[id] = new Pipe(id));
	};
})(window.SelsavelGraphs = window.SelsavelGraphs || {});
