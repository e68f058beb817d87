// Intercom's banner, vertex half: called by the merged text shader after texCoord0 = UV0. Runs whose
// red is 250 are banner runs (see BannerText); every other run is left as it is.
#include <minecraft:globals.glsl>
#include <intercom:intercom_config.glsl>

#define INTERCOM_LINE_HEIGHT 10.0
#define INTERCOM_BOX_GLYPH 8.0

// 0: not a banner run, 1: a text row, 2: the sender row, 3: the background.
flat out int intercomKind;

void intercom_text_vertex(vec4 color) {
    ivec3 c = ivec3(round(color.rgb * 255.0));
    intercomKind = 0;
    if (c.r != 250) return;
    // Green: the phase in the top two bits, the time below. Blue: the row (7 for the background),
    // bit 3 the sender row, bits 4-6 the row count less one.
    int phase = c.g >> 6;
    float time = float(c.g & 63);
    int row = c.b & 7;
    float rows = float(((c.b >> 4) & 7) + 1);
    intercomKind = row == 7 ? 3 : ((c.b & 8) != 0 ? 2 : 1);

    // The game time wraps every 24000 ticks, a multiple of 64, so its low six bits match the server's.
    float elapsed = mod(GameTime * 24000.0 - time, 64.0);
    float shown = 1.0;
    if (phase == 1) {
        float left = 1.0 - clamp(elapsed / INTERCOM_ENTER_TICKS, 0.0, 1.0);
        shown = 1.0 - left * left * left;
    } else if (phase == 2) {
        float t = clamp(elapsed / INTERCOM_EXIT_TICKS, 0.0, 1.0);
        shown = 1.0 - t * t * t;
    } else if (phase == 3) {
        shown = time / 63.0;
    }

    // The title is drawn on one line centred on the screen; each row moves down to its place, and the
    // background's corners stretch over the banner's width and rows.
    float height = rows * INTERCOM_LINE_HEIGHT + INTERCOM_PADDING;
    vec2 move = vec2(0.0, INTERCOM_TOP + INTERCOM_PADDING / 2.0 + float(row) * INTERCOM_LINE_HEIGHT);
    if (intercomKind == 3) {
        int corner = gl_VertexID % 4;
        move.x = corner < 2 ? -INTERCOM_WIDTH / 2.0 : INTERCOM_WIDTH / 2.0 - INTERCOM_BOX_GLYPH;
        move.y = INTERCOM_TOP + (corner == 0 || corner == 3 ? 0.0 : height - INTERCOM_BOX_GLYPH);
    }
    // Sliding in and out: hidden above the screen at 0, in place at 1.
    move.y -= (1.0 - shown) * (height + INTERCOM_TOP + INTERCOM_LINE_HEIGHT);
    gl_Position.xy += (ProjMat * vec4(move, 0.0, 0.0)).xy;
}
