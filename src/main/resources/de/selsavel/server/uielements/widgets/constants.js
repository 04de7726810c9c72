/* Values shared by the canvas graph scripts. */
(function (SG) {
	SG.C = {
		DEFAULT_PIPE: 'defaultGlobalEventPipeId',
		ZOOM_RPC: 'de.selsavel.server.uielements.widgets.ZoomServerRPC',
		/* axis ids as sent by AbstractGraphConnector.AxisType */
		AXIS_X: '0', AXIS_Y_LEFT: '1', AXIS_Y_RIGHT: '2',
		MARGIN: { left: 48, right: 10, top: 6, bottom: 20 },
		FONT: 'sans-serif',
		MIN_DRAG_PX: 5,
		/* smallest zoom window as a fraction of the full x range */
		MIN_ZOOM: 0.001,
		TICK_PX: 70,
		SERVER_ZOOM_DELAY_MS: 150,
		SELECTION_FILL: 'rgba(100,150,255,0.25)',
		SECOND_CURSOR_COLOR: '#d04040',
		DEFAULT_PARAMS: {
			textSize: 11, textColor: 'black', mouseCursorColor: 'grey', audioCursorColor: 'black',
			backgroundColor: 'none', globalEventId: 'defaultGlobalEventPipeId', fixedCursor: false, showButtons: true
		}
	};

	/* Fills the missing fields of CanvasGraphParams from the state with the defaults. */
	SG.params = function (p) {
		var d = SG.C.DEFAULT_PARAMS, r = {};
		Object.keys(d).forEach(function (k) { r[k] = (p && p[k] !== undefined && p[k] !== null) ? p[k] : d[k]; });
		return r;
	};
})(window.SelsavelGraphs = window.SelsavelGraphs || {});
