// The score page's script, called by ScoreView.kt: renders MusicXML with OpenSheetMusicDisplay,
// marks bars, plays them with the piano samples the app serves, and reports through send().
'use strict';
var osmd = null, parts = [], zoom = 0, marks = {}, target = '', selected = -1, hidden = false;
var volumes = [], accompaniment = false, playback = null, samples = {}, loading = {}, audio = null;
// Scale by zoom level; 1 draws the fewest bars per row and 0 the most (ScoreView steps 1, 2, 3, 4, 0).
var SCALES = [0.55, 1.3, 1.05, 0.85, 0.7];

function send(message) { if (window.practiceScore) practiceScore.send(JSON.stringify(message)); }

function loadScore(xml, partIds, level) {
  parts = partIds || []; zoom = level;
  osmd = new opensheetmusicdisplay.OpenSheetMusicDisplay('score', { backend: 'svg', autoResize: false, drawTitle: true });
  osmd.load(xml).then(function () {
    // Only the instrument's own parts are drawn when it has any; the others can still be played.
    if (parts.length) osmd.Sheet.Instruments.forEach(function (i) { i.Visible = parts.indexOf(i.IdString) >= 0; });
    layout();
    var first = osmd.Sheet.SourceMeasures[0], time = first && first.ActiveTimeSignature;
    send({ type: 'ready', tempo: Math.round(tempo()), beats: time ? time.Numerator : 0 });
  }).catch(function () { send({ type: 'failed' }); });
}

function loaded() { return osmd && osmd.GraphicSheet; }
function tempo() { return osmd.Sheet.DefaultStartTempoInBpm || (osmd.Sheet.SourceMeasures[0] || {}).TempoInBPM || 80; }
function count() { return osmd.Sheet.SourceMeasures.length; }
function number(index) { var m = osmd.Sheet.SourceMeasures[index]; return m ? m.MeasureNumber || index + 1 : 0; }
function indexOfBar(bar) {
  for (var i = 0; i < count(); i++) if (number(i) === bar) return i;
  return -1;
}

function layout() {
  osmd.zoom = SCALES[zoom] || 1;
  osmd.render();
  Object.keys(marks).forEach(draw);
}
function renderLayout(level) { zoom = level; if (loaded()) layout(); }
window.addEventListener('resize', function () { if (loaded()) layout(); });

// A bar's rectangle in page pixels, over all of its drawn staves (hidden parts' measures sit at 0, 0).
function box(index) {
  var list = loaded() && osmd.GraphicSheet.MeasureList[index], r = null;
  (list || []).forEach(function (m) {
    if (!m || !m.PositionAndShape || !m.isVisible()) return;
    var p = m.PositionAndShape, a = p.AbsolutePosition;
    var b = { l: a.x + p.BorderLeft, t: a.y + p.BorderTop, r: a.x + p.BorderRight, b: a.y + p.BorderBottom };
    r = r ? { l: Math.min(r.l, b.l), t: Math.min(r.t, b.t), r: Math.max(r.r, b.r), b: Math.max(r.b, b.b) } : b;
  });
  var svg = document.querySelector('#score svg');
  if (!r || !svg) return null;
  var s = 10 * osmd.zoom, o = svg.getBoundingClientRect(), h = document.getElementById('score').getBoundingClientRect();
  return { left: r.l * s + o.left - h.left, top: r.t * s + o.top - h.top, width: (r.r - r.l) * s, height: (r.b - r.t) * s };
}

function draw(cls) {
  document.querySelectorAll('.mark.' + cls).forEach(function (e) { e.remove(); });
  (marks[cls] || []).forEach(function (index) {
    var b = box(index);
    if (!b) return;
    var e = document.createElement('div');
    e.className = 'mark ' + cls;
    e.style.cssText = 'left:' + b.left + 'px;top:' + b.top + 'px;width:' + b.width + 'px;height:' + b.height + 'px';
    if (cls === 'target') { var label = document.createElement('span'); label.textContent = target; e.appendChild(label); }
    document.getElementById('score').appendChild(e);
  });
}

// Index -1 clears the class.
function mark(index, cls) { marks[cls] = index >= 0 ? [index] : []; if (loaded()) draw(cls); }
function markRange(first, last, cls) {
  marks[cls] = [];
  if (!loaded()) return;
  for (var i = Math.max(first, 0); i <= Math.min(last, count() - 1); i++) marks[cls].push(i);
  draw(cls);
}
// Bar numbers come from the score; 0 means none.
function markBar(bar, cls) { if (loaded()) mark(bar > 0 ? indexOfBar(bar) : -1, cls); }
function setTarget(bar, label) { target = label; markBar(bar, 'target'); }
function revealIndex(index) {
  var b = index >= 0 && box(index);
  if (b && (b.top < window.scrollY || b.top + b.height > window.scrollY + window.innerHeight)) window.scrollTo(0, Math.max(0, b.top - 24));
}
function scrollToBar(bar) { if (loaded()) revealIndex(indexOfBar(bar)); }

function select(index) {
  selected = index;
  mark(index, 'selected-bar');
  document.getElementById('menu').style.display = index >= 0 ? 'flex' : 'none';
  send({ type: 'selection', index: index });
}
document.getElementById('score').addEventListener('click', function (event) {
  if (!loaded()) return;
  var h = document.getElementById('score').getBoundingClientRect(), x = event.clientX - h.left, y = event.clientY - h.top;
  for (var i = 0; i < count(); i++) {
    var b = box(i);
    if (b && x >= b.left && x <= b.left + b.width && y >= b.top && y <= b.top + b.height) return select(i);
  }
  // A tap beside the bars shows or hides the app's controls, for more room.
  if (selected >= 0) return select(-1);
  hidden = !hidden;
  send({ type: 'controls', hidden: hidden });
});
document.getElementById('menu').addEventListener('click', function (event) {
  var action = event.target.getAttribute('data-action');
  if (!action || selected < 0) return;
  send({ type: 'action', action: action, index: selected, bar: number(selected) });
  select(-1);
});

function setAccompaniment(on) { accompaniment = on; }
function setPartVolumes(list) { volumes = list; }

// The Salamander set has a sample every third semitone (C, D#, F#, A); the nearest is re-pitched.
function sampleFor(midi) {
  var base = Math.min(108, Math.max(21, Math.round(midi / 3) * 3));
  return { base: base, name: ['C', 'Ds', 'Fs', 'A'][base % 12 / 3] + (Math.floor(base / 12) - 1) };
}
function context() { return audio || (audio = new (window.AudioContext || window.webkitAudioContext)()); }
// A sample that can't be had is stored as null, and its notes are played by an oscillator instead.
function load(name) {
  return loading[name] || (loading[name] = fetch('piano/' + name + '.mp3')
    .then(function (r) { if (!r.ok) throw new Error(r.status); return r.arrayBuffer(); })
    .then(function (data) { return context().decodeAudioData(data); })
    .then(function (buffer) { samples[name] = buffer; }, function () { samples[name] = null; }));
}

// Notes of bars first..last, in whole notes from the start of the first bar.
function notes(first, last) {
  var sheet = osmd.Sheet, list = [], origin = sheet.SourceMeasures[first].AbsoluteTimestamp.RealValue, gain = {};
  sheet.Instruments.forEach(function (ins, i) { gain[ins.IdString] = i < volumes.length ? volumes[i] : 1; });
  for (var i = first; i <= last; i++) {
    var m = sheet.SourceMeasures[i], start = m.AbsoluteTimestamp.RealValue - origin;
    m.VerticalSourceStaffEntryContainers.forEach(function (c) {
      c.StaffEntries.forEach(function (entry) {
        if (!entry) return;
        var id = entry.ParentStaff.ParentInstrument.IdString;
        if (parts.length && parts.indexOf(id) < 0 && !accompaniment) return;
        entry.VoiceEntries.forEach(function (v) {
          v.Notes.forEach(function (n) {
            // OpenSheetMusicDisplay's half tones count from C0, twelve below MIDI's.
            if (!n.isRest() && n.Pitch) list.push({ at: start + c.Timestamp.RealValue, length: n.Length.RealValue, midi: n.halfTone + 12, gain: gain[id] });
          });
        });
      });
    });
  }
  var end = sheet.SourceMeasures[last];
  return { list: list, end: end.AbsoluteTimestamp.RealValue + end.Duration.RealValue - origin };
}

function voice(n, when, length, run) {
  var c = context(), sample = sampleFor(n.midi), buffer = samples[sample.name], g = c.createGain(), s;
  if (buffer) { s = c.createBufferSource(); s.buffer = buffer; s.playbackRate.value = Math.pow(2, (n.midi - sample.base) / 12); }
  else { s = c.createOscillator(); s.type = 'triangle'; s.frequency.value = 440 * Math.pow(2, (n.midi - 69) / 12); }
  g.gain.setValueAtTime((buffer ? 0.8 : 0.25) * n.gain, when);
  g.gain.setTargetAtTime(0, when + length, 0.08);
  s.connect(g); g.connect(c.destination);
  s.start(when); s.stop(when + length + 0.5);
  run.sources.push(s);
}

// Resolves when playback ends or is stopped; rejects when the score can't be played.
function playScore(first, last, loop) {
  stopScore();
  if (!loaded()) return Promise.reject(new Error('The score is not loaded.'));
  last = Math.min(last, count() - 1); first = Math.max(0, Math.min(first, last));
  var run = { sources: [], timer: 0, done: null }, song = notes(first, last), whole = 240 / tempo();
  playback = run;
  context().resume();
  return Promise.all(song.list.map(function (n) { return load(sampleFor(n.midi).name); })).then(function () {
    return new Promise(function (resolve) {
      run.done = resolve;
      (function round() {
        if (playback !== run) return;
        var at = context().currentTime + 0.1;
        song.list.forEach(function (n) { voice(n, at + n.at * whole, n.length * whole, run); });
        run.timer = setTimeout(function () {
          if (playback !== run) return;
          if (loop) { run.sources = []; round(); }
          else { stopScore(); send({ type: 'stopped' }); }
        }, song.end * whole * 1000 + 100);
      })();
    });
  });
}

// Safe to call at any time, also before a score is loaded.
function stopScore() {
  var run = playback;
  playback = null;
  if (run) {
    clearTimeout(run.timer);
    run.sources.forEach(function (s) { try { s.stop(); } catch (e) {} });
    if (run.done) run.done();
  }
  if (marks['loop-bar'] && marks['loop-bar'].length) mark(-1, 'loop-bar');
}
