// The i4web client agent in its plainest form: reports the page's load and unload to the collection filter.
var pssift_W = new Date().getTime(), pssift_A = 0;
function pssift_report(e, extra) {
	var iid = document.cookie.match(/(^|;\s*)I4WEB_IID=([^;]*)/);
	new Image().src = 'i4web_client_data?I=' + (iid ? iid[2] : '') + '&E=' + e + '&U=' + escape(location.href) +
		'&W=' + pssift_W + '&A=' + pssift_A + '&T=' + escape(document.title) + extra;
}
window.addEventListener('load', function () { pssift_A = new Date().getTime(); pssift_report(1, ''); });
window.addEventListener('unload', function () { pssift_report(2, '&B=' + new Date().getTime()); });
