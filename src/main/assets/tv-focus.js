// The page side of the TV remote. MainActivity runs this file several times in each page of the
// site and sends every remote command to window.__torvivikNativeTV(name, repeat); the answer is
// true or false (handled or not), or a word that the activity acts on: "SEEK:<time>",
// "SEEK_DONE", "SEEK_CANCEL" or "TV_SHOW_KEYBOARD".
(function () {
    'use strict';
    var doc = document;
    var FOCUSABLE = 'a[href], button, input, select, textarea, video, [tabindex]:not([tabindex="-1"])';
    var TEXT_INPUTS = ['', 'text', 'search', 'email', 'url', 'tel', 'password', 'number'];
    var SEEK_STEP = 10;

    function focusables() {
        return Array.prototype.filter.call(doc.querySelectorAll(FOCUSABLE), function (el) {
            var box = el.getBoundingClientRect();
            return !el.disabled && box.width > 0 && box.height > 0;
        });
    }

    function focused() {
        var el = doc.activeElement;
        return el && el !== doc.body && el !== doc.documentElement ? el : null;
    }

    function focusOn(el) {
        el.focus();
        if (el.scrollIntoView) el.scrollIntoView({block: 'nearest', inline: 'nearest'});
    }

    // Every run re-applies the TV style and gives the remote a start.
    doc.documentElement.classList.add('torvivik-native-tv');
    var first = focusables()[0];
    if (!focused() && first) focusOn(first);
    // The handler and its state are made once a page; later runs keep them.
    if (window.__torvivikNativeTV) return;

    var seekTarget = null;

    // The nearest focusable element whose box lies wholly beyond the current one in a direction.
    function nearest(from, direction) {
        var a = from.getBoundingClientRect();
        var best = null, bestScore = Infinity;
        focusables().forEach(function (el) {
            if (el === from) return;
            var b = el.getBoundingClientRect();
            // offset is how far the boxes miss each other across the direction: 0 when in line.
            var gap, offset;
            if (direction === 'up' || direction === 'down') {
                gap = direction === 'down' ? b.top - a.bottom : a.top - b.bottom;
                offset = Math.max(0, b.left - a.right, a.left - b.right);
            } else {
                gap = direction === 'right' ? b.left - a.right : a.left - b.right;
                offset = Math.max(0, b.top - a.bottom, a.top - b.bottom);
            }
            if (gap < 0) return;
            var score = gap + 2 * offset;
            if (score < bestScore) {
                best = el;
                bestScore = score;
            }
        });
        return best;
    }

    function move(direction, steps) {
        var moved = false;
        for (var i = 0; i < steps; i++) {
            var current = focused();
            var next = current ? nearest(current, direction) : focusables()[0];
            if (!next) break;
            focusOn(next);
            moved = true;
        }
        return moved;
    }

    function timecode(seconds) {
        var total = Math.floor(seconds);
        var h = Math.floor(total / 3600), m = Math.floor(total / 60) % 60, s = total % 60;
        var mmss = (m < 10 ? '0' : '') + m + ':' + (s < 10 ? '0' : '') + s;
        return h > 0 ? h + ':' + mmss : mmss;
    }

    function seek(video, direction, steps) {
        if (seekTarget === null) seekTarget = video.currentTime;
        seekTarget += (direction === 'right' ? 1 : -1) * SEEK_STEP * steps;
        if (isFinite(video.duration)) seekTarget = Math.min(seekTarget, video.duration);
        seekTarget = Math.max(seekTarget, 0);
        return 'SEEK:' + timecode(seekTarget);
    }

    function toggle(video) {
        if (video.paused) video.play(); else video.pause();
    }

    function isTextField(el) {
        return el.tagName === 'TEXTAREA'
            || (el.tagName === 'INPUT' && TEXT_INPUTS.indexOf((el.getAttribute('type') || '').toLowerCase()) >= 0);
    }

    window.__torvivikNativeTV = function (name, repeat) {
        var steps = Math.max(1, repeat | 0);
        var video = doc.querySelector('video');
        var current = focused();
        switch (name) {
            case 'left':
            case 'right':
                if (video && (seekTarget !== null || !video.paused || current === video)) {
                    return seek(video, name, steps);
                }
                return move(name, steps);
            case 'up':
            case 'down':
                return move(name, steps);
            case 'select':
                if (video && seekTarget !== null) {
                    video.currentTime = seekTarget;
                    seekTarget = null;
                    return 'SEEK_DONE';
                }
                if (!current) return true;
                if (isTextField(current)) {
                    current.focus();
                    return 'TV_SHOW_KEYBOARD';
                }
                if (current === video) toggle(video); else current.click();
                return true;
            case 'playpause':
                if (!video) return false;
                toggle(video);
                return true;
            case 'pause':
                if (!video) return false;
                video.pause();
                return true;
            case 'back':
                if (seekTarget !== null) {
                    seekTarget = null;
                    return 'SEEK_CANCEL';
                }
                var dialog = doc.querySelector('dialog[open]');
                if (dialog) {
                    dialog.close();
                    return true;
                }
                return false;
            default:
                return false;
        }
    };
})();
