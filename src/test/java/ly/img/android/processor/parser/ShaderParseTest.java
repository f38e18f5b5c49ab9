/*
 * Checks ShaderParse on GLSL sources. Statements are taken from the start of the code, duplicates
 * across sources are kept once, comments are dropped, and getCode groups statements by parser:
 * precision, attribute, uniform, varying, const, main, other functions.
 */
package ly.img.android.processor.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ShaderParseTest {

    /**
     * Used in both sources, so it must come out once, in the functions group after main.
     */
    private static final String HELPER = "float gray(vec4 c) {\n    return (c.r + c.g + c.b) / 3.0;\n}";

    @Test
    void mergesSharedStatementsOnceInParserOrderWithoutComments() {
        ShaderParse shaderParse = new ShaderParse();
        shaderParse.addToMap("precision mediump float;\n// the image\nuniform sampler2D u_image;\n"
                + "varying vec2 v_coord;\n" + HELPER + "\nvoid main() {\n    gl_FragColor = vec4(gray(texture2D(u_image, v_coord)));\n}");
        shaderParse.addToMap("/* second shader */\nuniform float u_alpha;\nconst float ONE = 1.0;\n"
                + "precision mediump float;\nuniform sampler2D u_image;\nattribute vec4 a_position;\n" + HELPER);

        // u_alpha comes before u_image within uniforms, although u_image was added first.
        assertEquals("precision mediump float;\n"
                + "attribute vec4 a_position;\n"
                + "uniform float u_alpha;\nuniform sampler2D u_image;\n"
                + "varying vec2 v_coord;\n"
                + "const float ONE = 1.0;\n"
                + "void main() {\n    gl_FragColor = vec4(gray(texture2D(u_image, v_coord)));\n}\n"
                + HELPER + "\n", shaderParse.getCode());
    }

    @Test
    void codeThatNoParserTakesThrowsAndKeepsTheStatementsBeforeIt() {
        ShaderParse shaderParse = new ShaderParse();
        // vec3 color; has no parentheses or brace, so no parser fits it. The message starts at
        // vec3 because the newline before it is skipped, and u_alpha stays in the result.
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> shaderParse.addToMap("uniform float u_alpha;\nvec3 color;"));

        assertEquals("No parser found for the rest of code 'vec3 color;'", error.getMessage());
        assertEquals("uniform float u_alpha;\n", shaderParse.getCode());
    }

    @Test
    void mainBodyWithNestedBracesIsTakenWholeAndUnmatchedParsersAreEmpty() {
        // The depth count goes 1 at main's brace, 2 at for and 3 at if, and reaches 0 only at the
        // last brace. FUNCTIONS stays empty because its pattern also fits void main() {, yet main
        // goes only to MAIN_FUNCTION.
        String main = "void main() {\n    for (int i = 0; i < 2; i++) {\n        if (i > 0) { discard; }\n    }\n}";
        ShaderParse shaderParse = new ShaderParse();
        shaderParse.addToMap(main + "\nuniform float u_alpha;");

        assertEquals(main, shaderParse.getCommandSetByParser(ShaderParse.MAIN_FUNCTION).iterator().next().getCommandCode());
        assertTrue(shaderParse.getCommandSetByParser(ShaderParse.FUNCTIONS).isEmpty());
    }
}
