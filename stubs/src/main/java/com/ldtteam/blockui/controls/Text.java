// Stand-in for BlockUI (com.ldtteam.blockui), not BlockUI itself: a text pane.
package com.ldtteam.blockui.controls;

public class Text extends AbstractTextElement {
}
