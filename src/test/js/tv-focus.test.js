// Tests of src/main/assets/tv-focus.js in a jsdom page, run the way MainActivity runs it.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const {JSDOM} = require('jsdom');

const SCRIPT = fs.readFileSync(path.join(__dirname, '../../main/assets/tv-focus.js'), 'utf8');

// Builds a page; boxes maps element ids to [left, top, width, height], as jsdom lays out nothing.
function page(html, boxes) {
    const dom = new JSDOM(`<body>${html}</body>`, {runScripts: 'outside-only'});
    const window = dom.window;
    for (const [id, [left, top, width, height]] of Object.entries(boxes)) {
        window.document.getElementById(id).getBoundingClientRect =
            () => ({left, top, width, height, right: left + width, bottom: top + height});
    }
    window.eval(SCRIPT);
    return {window, tv: (name, repeat) => window.__torvivikNativeTV(name, repeat),
        focused: () => window.document.activeElement.id};
}

// A video that plays in jsdom, which has no media playback of its own.
function playable(video, duration, currentTime) {
    let playing = false;
    Object.defineProperty(video, 'paused', {get: () => !playing});
    Object.defineProperty(video, 'duration', {value: duration});
    video.currentTime = currentTime;
    video.play = () => { playing = true; };
    video.pause = () => { playing = false; };
    return video;
}

const GRID = '<a id="a" href="#a">A</a><a id="b" href="#b">B</a><button id="c">C</button>'
    + '<button id="d">D</button><button id="hidden">H</button><button id="off" disabled>X</button>';
const GRID_BOXES = {a: [0, 0, 100, 50], b: [120, 0, 100, 50], c: [0, 80, 100, 50], d: [0, 160, 100, 50],
    hidden: [0, 300, 0, 0], off: [120, 80, 100, 50]};

test('marks the page and moves focus to the nearest element in each direction', () => {
    const {window, tv, focused} = page(GRID, GRID_BOXES);
    assert.ok(window.document.documentElement.classList.contains('torvivik-native-tv'));
    assert.strictEqual(focused(), 'a');
    assert.strictEqual(tv('right', 0), true);
    assert.strictEqual(focused(), 'b');
    assert.strictEqual(tv('right', 0), false);
    assert.strictEqual(tv('down', 0), true);
    assert.strictEqual(focused(), 'c', 'the disabled button beneath b is skipped');
    assert.strictEqual(tv('up', 0), true);
    assert.strictEqual(focused(), 'a');
    assert.strictEqual(tv('down', 2), true);
    assert.strictEqual(focused(), 'd', 'a repeat of 2 moves two steps');
    assert.strictEqual(tv('down', 0), false, 'the hidden button takes no focus');
});

test('select clicks a link and opens the keyboard on a text field', () => {
    const {window, tv, focused} = page('<a id="a" href="#go">Go</a><input id="q" type="search"><input id="k" type="checkbox">',
        {a: [0, 0, 100, 50], q: [0, 80, 300, 50], k: [0, 160, 20, 20]});
    let clicks = 0;
    window.document.getElementById('a').addEventListener('click', () => clicks++);
    assert.strictEqual(tv('select', 0), true);
    assert.strictEqual(clicks, 1);
    tv('down', 0);
    assert.strictEqual(tv('select', 0), 'TV_SHOW_KEYBOARD');
    assert.strictEqual(focused(), 'q');
    tv('down', 0);
    assert.strictEqual(tv('select', 0), true, 'a checkbox takes no text');
});

test('left and right seek a playing video; select sets the time, back cancels', () => {
    const {window, tv, focused} = page('<button id="a">A</button><video id="v" tabindex="0"></video>',
        {a: [0, 0, 100, 50], v: [200, 0, 640, 360]});
    const video = playable(window.document.getElementById('v'), 7200, 3590);
    assert.strictEqual(tv('right', 0), true, 'a paused video out of focus leaves the arrows to focus');
    assert.strictEqual(focused(), 'v');
    assert.strictEqual(tv('right', 6), 'SEEK:1:00:50');
    assert.strictEqual(tv('left', 0), 'SEEK:1:00:40');
    assert.strictEqual(video.currentTime, 3590, 'the time waits for select');
    assert.strictEqual(tv('select', 0), 'SEEK_DONE');
    assert.strictEqual(video.currentTime, 3640);

    tv('left', 0);
    window.eval(SCRIPT);
    assert.strictEqual(tv('left', 400), 'SEEK:00:00', 'a second run keeps the pending seek, held at 0');
    assert.strictEqual(tv('back'), 'SEEK_CANCEL');
    assert.strictEqual(video.currentTime, 3640);
    assert.strictEqual(tv('back'), false);

    video.currentTime = 7195;
    video.play();
    window.document.getElementById('a').focus();
    assert.strictEqual(tv('right', 0), 'SEEK:2:00:00', 'a playing video seeks, held at its duration');
});

test('playpause and pause act on the page video, and answer false without one', () => {
    const {window, tv} = page('<video id="v" tabindex="0"></video>', {v: [0, 0, 640, 360]});
    const video = playable(window.document.getElementById('v'), 60, 0);
    assert.strictEqual(tv('playpause', 0), true);
    assert.strictEqual(video.paused, false);
    assert.strictEqual(tv('pause', 0), true);
    assert.strictEqual(video.paused, true);
    assert.strictEqual(tv('select', 0), true, 'select on the focused video toggles it');
    assert.strictEqual(video.paused, false);
    assert.strictEqual(page('<p>No video</p>', {}).tv('playpause', 0), false);
});

test('back closes an open dialog, else leaves Back to the activity', () => {
    const {window, tv} = page('<dialog id="d" open><button id="ok">OK</button></dialog>', {ok: [0, 0, 100, 50]});
    const dialog = window.document.getElementById('d');
    dialog.close = () => dialog.removeAttribute('open'); // jsdom has no HTMLDialogElement.close
    assert.strictEqual(tv('back'), true);
    assert.strictEqual(dialog.open, false);
    assert.strictEqual(tv('back'), false);
});
