precision mediump float;
uniform sampler2D u_image;
uniform vec4 u_tint;
varying vec2 v_texCoord;

// Shared with blur.frag
float luminance(vec3 color) {
    return dot(color, vec3(0.299, 0.587, 0.114));
}

void main() {
    vec4 color = texture2D(u_image, v_texCoord);
    gl_FragColor = mix(color, u_tint, luminance(color.rgb));
}
