// Intercom's banner, fragment half: called by the merged text shader on the colour it computed. Runs
// that are not banner runs keep that colour.
#include <intercom:intercom_config.glsl>

flat in int intercomKind;

vec4 intercom_text_fragment(vec4 color, vec4 texColor, vec4 vertexColor, vec4 colorModulator) {
    if (intercomKind == 0) return color;
    if (intercomKind == 3) return vec4(0.0, 0.0, 0.0, INTERCOM_OPACITY * colorModulator.a);
    vec3 rgb = intercomKind == 2 ? INTERCOM_SENDER_COLOR : INTERCOM_TEXT_COLOR;
    return vec4(rgb, texColor.a * colorModulator.a);
}
