// Answered by the stand-in's extract endpoint: lists the page's <video> and <source> media as
// {"video": [{url, quality}], "fuzzyVideo": []}, the form CommonWebView.evaluateScript reads.
(function () {
    var seen = {}, video = [];
    document.querySelectorAll('video[src], video source[src]').forEach(function (e) {
        var url = e.src;
        if (url && url.indexOf('blob:') !== 0 && !seen[url]) {
            seen[url] = true;
            video.push({url: url, quality: e.getAttribute('size') || e.getAttribute('label') || ''});
        }
    });
    return JSON.stringify({video: video, fuzzyVideo: []});
})();
