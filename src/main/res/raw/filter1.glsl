#extension GL_OES_EGL_image_external : require
precision mediump float;
// Antique: half grey, warm faded curve
uniform samplerExternalOES u_Texture;
varying vec2 v_TexCoordinate;
uniform sampler2D inputImageTexture2;
uniform float uParamValue1;

vec3 curve(sampler2D map, vec3 c) {
    return vec3(texture2D(map, vec2(c.r, 0.5)).r, texture2D(map, vec2(c.g, 0.5)).g,
            texture2D(map, vec2(c.b, 0.5)).b);
}

void main() {
    vec4 color = texture2D(u_Texture, v_TexCoordinate);
    vec3 c = color.rgb;
    c = mix(c, vec3(dot(c, vec3(0.299, 0.587, 0.114))), 0.5);
    c = curve(inputImageTexture2, c);
    gl_FragColor = vec4(mix(color.rgb, c, uParamValue1), color.a);
}
