// Page script served by the stand-in (config "script.vidcat"): window.vidcat.hasVideo() tells the
// browser whether the page holds media; with the ad blocker on, elements with common ad markers are hidden.
window.vidcat = window.vidcat || {
    hasVideo: function () {
        return document.querySelector('video, source[type^="video"], iframe[src*="player"]') !== null;
    }
};
if (${EnableAdBlocker}) {
    document.querySelectorAll('[id^="ad-"], [class^="ad-"], ins.adsbygoogle').forEach(function (e) {
        e.style.display = 'none';
    });
}
