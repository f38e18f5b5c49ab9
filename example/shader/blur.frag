precision mediump float;
uniform sampler2D u_image;
uniform float u_radius;
varying vec2 v_texCoord;
const int SAMPLES = 4;

/* Shared with tint.frag */
float luminance(vec3 color) {
    return dot(color, vec3(0.299, 0.587, 0.114));
}

vec4 blur(vec2 coord) {
    vec4 sum = vec4(0.0);
    for (int i = 0; i < SAMPLES; i++) {
        if (luminance(sum.rgb) < 1.0) {
            sum += texture2D(u_image, coord + float(i) * u_radius) / float(SAMPLES);
        }
    }
    return sum;
}
