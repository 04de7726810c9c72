/*
 * Connector of LevelGraphComponent. State: graphs (ColoredGraph list), canvasGraphParams,
 * duration, button titles, durationTitle, axis limits; resource "audioFile". Wires CanvasRpc and
 * ZoomServerRPC.serverZoom (see graph-connector.js); the switch button shows the time signal.
 */
window.de_selsavel_server_uielements_widgets_levelgraph_LevelGraphComponent = function () {
	var SG = window.SelsavelGraphs;
	var connector = this;
	var state = this.getState();
	var graph = new SG.LevelGraph(this.getElement(), { params: state.canvasGraphParams });
	SG.connectGraph(this, graph, { serverZoom: true });
	var setSwitchTitle = SG.viewSwitch(this, graph, 'timesignal', state.timeSignalButtonTitle);
	var reset = graph.addButton('\u27F2', state.resetZoomButtonTitle, function () { graph.resetZoom(); });
	var second = graph.addButton('\u2016', state.secondCursorButtonTitle, function () { graph.toggleSecondCursor(); });

	this.onStateChange = function () {
		var s = connector.getState();
		graph.setParams(s.canvasGraphParams);
		graph.xTitle = s.durationTitle;
		setSwitchTitle(s.timeSignalButtonTitle);
		reset.title = s.resetZoomButtonTitle || '';
		second.title = s.secondCursorButtonTitle || '';
		var url = SG.resourceUrl(connector, 'audioFile');
		graph.setAudio(url, s.duration);
		SG.applyAxisState(graph, s);
		SG.takeDataWindow(graph, url + '|' + s.duration);
		graph.setGraphs(s.graphs);
	};
};
