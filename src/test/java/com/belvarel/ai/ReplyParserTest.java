/*
 * Feeds raw model output to ReplyParser.parse and flattens the result into
 * "speaker/line[/type:target×count];" strings, so each recovery path can be compared in one
 * assertion.
 */
package com.belvarel.ai;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ReplyParser 的几层兜底：标准 JSON、修补后的 JSON、外层对象、只有动作的条目、正则兜底、丢弃与纯文本。 */
class ReplyParserTest {

    private static String lines(String raw) {
        StringBuilder sb = new StringBuilder();
        for (ReplyParser.Spoken s : ReplyParser.parse(raw)) {
            // A missing action adds nothing; a missing target prints as "null" and a missing count
            // as 0.
            sb.append(s.speaker()).append('/').append(s.line())
              .append(s.action() == null ? "" : "/" + s.action().type() + ":" + s.action().target() + "×" + s.action().count())
              .append(';');
        }
        return sb.toString();
    }

    @Test
    void readsJsonAndRepairsWhatItCan() {
        assertEquals("阿明/好/fetch_resource:面包×2;",
                lines("[{\"speaker\":\"阿明\",\"line\":\"好\",\"action\":{\"type\":\"fetch_resource\",\"target\":\"面包\",\"count\":2}}]"));
        // Covers a Markdown fence, single quotes, trailing commas and the alternate keys name and
        // text.
        assertEquals("阿明/嗨;小红/哟;", lines("```json\n[{'speaker':'阿明','line':'嗨',}, {'name':'小红','text':'哟'},]\n```"));
        assertEquals("小红/好;", lines("{\"lines\":[{\"角色\":\"小红\",\"台词\":\"好\"}]}"));
        // An entry that has only an action is attached to the previous speaker's line.
        assertEquals("阿明/行/send_message:null×0;",
                lines("[{\"speaker\":\"阿明\",\"line\":\"行\"},{\"action\":{\"type\":\"send_message\",\"note\":\"晚饭好了\"}}]"));
        // The inner quotes are not escaped, so standard JSON parsing fails, yet the fallback still
        // recovers the whole line.
        assertEquals("阿明/带\"引号\"的话;", lines("{\"speaker\": \"阿明\", \"line\": \"带\"引号\"的话\"}"));
    }

    @Test
    void dropsJsonWithoutLinesButKeepsPlainText() {
        assertTrue(ReplyParser.parse("{\"mood\": \"happy\"}").isEmpty());
        // Plain text is trimmed and returned with a null speaker.
        assertEquals(List.of(new ReplyParser.Spoken(null, "今天天气不错")), ReplyParser.parse("  今天天气不错 "));
    }
}
