// Stand-in for the game's core text vertex shader, which can't be had here: the base that Intercom
// merges its banner lines into when no other plugin's pack has a text shader. It is written plainly
// and holds each line that TextShaderMerge anchors on exactly once.
#version 330

#include <minecraft:dynamictransforms.glsl>
#include <minecraft:projection.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;

uniform sampler2D Sampler2;

out vec4 vertexColor;
out vec2 texCoord0;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    vertexColor = Color * texelFetch(Sampler2, UV2 / 16, 0);
    texCoord0 = UV0;
}
