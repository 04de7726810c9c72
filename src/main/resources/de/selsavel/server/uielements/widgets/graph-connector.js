/*
 * Glue between a Vaadin connector of an AbstractGraphConnector and a canvas graph: the client
 * RPC CanvasRpc (resize, resetZoom, setDynamicAxisTicks, addAxisTicks, removeAxisTicks), resize
 * of the element, the axis limits of the shared state, the server zoom RPC (ZoomServerRPC
 * serverZoom(start, end), fractions of the full x range) and clean-up on unregister.
 */
(function (SG) {
	var C = SG.C;

	/* URL of a resource set on the server with setResource(key, ...), or null. */
	SG.resourceUrl = function (connector, key) {
		var r = connector.getState().resources;
		return r && r[key] && r[key].uRL ? connector.translateVaadinUri(r[key].uRL) : null;
	};

	/* Applies axisInitialZoom and axisZoomConstraints ({axisId: {min, max}}) to the graph. */
	SG.applyAxisState = function (graph, state) {
		var init = state.axisInitialZoom || {}, cons = state.axisZoomConstraints || {};
		Object.keys(init).concat(Object.keys(cons)).forEach(function (id) {
			graph.setAxisLimits(String(id), init[id], cons[id]);
		});
	};

	/* opts.serverZoom: send zoom changes to the server, which rescales the data. */
	SG.connectGraph = function (connector, graph, opts) {
		opts = opts || {};
		connector.registerRpc({
			resize: function () { graph.resize(); },
			resetZoom: function () { graph.resetZoom(); },
			setDynamicAxisTicks: function (axisId, configs, minSep, maxTypes) {
				if (graph.setDynamicAxisTicks) { graph.setDynamicAxisTicks(axisId, configs, minSep, maxTypes); }
			},
			addAxisTicks: function (axisId, cfg) { if (graph.addAxisTicks) { graph.addAxisTicks(axisId, cfg); } },
			removeAxisTicks: function () { if (graph.removeAxisTicks) { graph.removeAxisTicks(); } }
		});
		connector.addResizeListener(connector.getElement(), function () { graph.resize(); });
		if (opts.serverZoom) {
			var proxy = connector.getRpcProxy(C.ZOOM_RPC), timer = null;
			graph.onZoomChanged = function (x0, x1) {
				clearTimeout(timer);
				timer = setTimeout(function () {
					graph.pendingWindow = [x0, x1];
					proxy.serverZoom(x0, x1);
				}, C.SERVER_ZOOM_DELAY_MS);
			};
		}
		connector.onUnregister = function () { graph.destroy(); };
	};

	/*
	 * Called with each new state carrying data: the data covers the window last asked for with
	 * serverZoom; new source data (other audio URL or duration) covers the full range again.
	 */
	SG.takeDataWindow = function (graph, sourceKey) {
		if (sourceKey !== graph.sourceKey) {
			graph.sourceKey = sourceKey;
			graph.pendingWindow = null;
			graph.dataWindow = [0, 1];
			graph.zoom = [0, 1];
			graph.pipe.state.zoom = [0, 1];
			graph.pipe.emit('datareset', graph.sourceKey, graph);
		} else if (graph.pendingWindow) {
			graph.dataWindow = graph.pendingWindow;
			graph.pendingWindow = null;
		}
	};

	/*
	 * Level graph and time signal share one place: only the graph of the pipe's activeView kind is
	 * shown (the other one when that kind is missing); the switch button shows the other kind.
	 */
	SG.viewSwitch = function (connector, graph, otherKind, title) {
		var pipe = graph.pipe;
		function update() {
			var active = pipe.state.activeView;
			var show = graph.kind === active || pipe.find(active).length === 0;
			connector.getElement().style.display = show ? '' : 'none';
			if (show) { graph.redraw(); }
		}
		graph.switchButton = graph.addButton('\u21C4', title, function () {
			pipe.state.activeView = otherKind;
			pipe.emit('view', otherKind);
		});
		pipe.on('view', update);
		pipe.on('members', update);
		var destroy = graph.destroy;
		graph.destroy = function () {
			pipe.off('view', update);
			pipe.off('members', update);
			destroy.call(graph);
		};
		update();
		return function (newTitle) { graph.switchButton.title = newTitle || ''; };
	};
})(window.SelsavelGraphs = window.SelsavelGraphs || {});
