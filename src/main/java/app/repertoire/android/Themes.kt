/*
 * Defines the app's fixed set of named accent themes as one read-only top-level list, built once
 * when the file's class is initialised. Each entry is an Accent made from a name, two Compose
 * colors and a null last argument.
 */
package app.repertoire.android

import androidx.compose.ui.graphics.Color

/**
 * Each Color literal is 0xAARRGGBB with alpha ff, so every color is fully opaque. In every entry
 * the second color is the lighter one, e.g. Default pairs 5856d6 with b8b6ff. "Default" sits at
 * index 0, three entries follow, then the rest run alphabetically from After Hours to Water
 * Lilies.
 */
val themes = listOf(
    Accent("Default", Color(0xff5856d6), Color(0xffb8b6ff), null),
    Accent("Golden Hour", Color(0xff8a6745), Color(0xffd4b28c), null),
    Accent("Silver Screen", Color(0xff446177), Color(0xffb2cfdf), null),
    Accent("Velvet Premiere", Color(0xff785b67), Color(0xffd8bccb), null),
    Accent("After Hours", Color(0xff85634b), Color(0xffcdb098), null),
    Accent("Black Gold", Color(0xff8a7138), Color(0xffd5c28d), null),
    Accent("Cathedral Burgundy", Color(0xff854553), Color(0xffd2aeaf), null),
    Accent("Cloister Stone", Color(0xff526454), Color(0xffb6c7b8), null),
    Accent("Concert Sage", Color(0xff52664c), Color(0xffb7c9ad), null),
    Accent("Edition Blue", Color(0xff405c78), Color(0xffb2c9e0), null),
    Accent("Electric Teal", Color(0xff2d7771), Color(0xffa3d3cc), null),
    Accent("Fresco Sage", Color(0xff586b47), Color(0xffbfcea9), null),
    Accent("Gilded Ivory", Color(0xff796535), Color(0xffd9c58d), null),
    Accent("Graphite", Color(0xff51575d), Color(0xffc2c7cd), null),
    Accent("Illuminated Gold", Color(0xff80662f), Color(0xffdfca87), null),
    Accent("Midnight Jazz", Color(0xff4c577d), Color(0xffb7c1e5), null),
    Accent("Midnight Manuscript", Color(0xff827042), Color(0xffd8c99e), null),
    Accent("Nocturne Plum", Color(0xff785574), Color(0xffd0b4cd), null),
    Accent("Organ Loft", Color(0xff736c40), Color(0xffd0c69b), null),
    Accent("Paper Ink", Color(0xff424940), Color(0xffc8cec1), null),
    Accent("Porcelain", Color(0xff536675), Color(0xffb9cdd8), null),
    Accent("Romantic Rose", Color(0xff945767), Color(0xffe0b1c0), null),
    Accent("Venetian Crimson", Color(0xff9b414c), Color(0xffe2b0a9), null),
    Accent("Warm Vellum", Color(0xff80634c), Color(0xffd9bda2), null),
    Accent("Water Lilies", Color(0xff486d62), Color(0xffafcec1), null),
)
