// Intercom's dim post effect: darkens, desaturates and vignettes the screen by the amounts that each
// intercom:dim_N effect sets.
#version 330

uniform sampler2D InSampler;

layout(std140) uniform DimConfig {
    float Dim;
    float Vignette;
    float Desaturate;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 color = texture(InSampler, texCoord).rgb;
    color = mix(color, vec3(dot(color, vec3(0.299, 0.587, 0.114))), Desaturate);
    float edge = smoothstep(0.3, 0.75, length(texCoord - 0.5) * 1.4142);
    fragColor = vec4(color * (1.0 - Dim) * (1.0 - Vignette * edge), 1.0);
}
