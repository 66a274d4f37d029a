// Run by FacebookParser in the loaded Facebook page: finds the DASH manifest the page embeds (as an
// escaped JSON string or as markup) and hands it to the app through the FacebookNative bridge.
(function () {
    var html = document.documentElement.innerHTML;
    var mpd = null;
    var strings = html.match(/"(?:dash_manifest|playlist|manifest)"\s*:\s*"(?:\\.|[^"\\])*"/g) || [];
    for (var i = 0; i < strings.length && !mpd; i++) {
        var value = JSON.parse(strings[i].substring(strings[i].indexOf(':') + 1));
        if (value.indexOf('<MPD') >= 0) {
            mpd = value.substring(value.indexOf('<MPD'));
        }
    }
    if (!mpd) {
        var found = html.match(/<MPD[\s\S]*?<\/MPD>/i);
        mpd = found ? found[0] : null;
    }
    if (mpd && window.FacebookNative) {
        window.FacebookNative.onExtract(mpd);
    }
})();
