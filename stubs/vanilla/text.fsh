// Stand-in for the game's core text fragment shader, which can't be had here: the base that Intercom
// merges its banner lines into when no other plugin's pack has a text shader. It is written plainly
// and holds each line that TextShaderMerge anchors on exactly once.
#version 330

#include <minecraft:dynamictransforms.glsl>
#include <minecraft:oit.glsl>

uniform sampler2D Sampler0;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 texColor = texture(Sampler0, texCoord0);
    vec4 color = texColor * vertexColor * ColorModulator;
    if (color.a < 0.1) {
        discard;
    }
    fragColor = color;
}
