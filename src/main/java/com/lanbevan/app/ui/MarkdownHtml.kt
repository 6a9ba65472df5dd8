/*
 * Turns Markdown meeting notes into one self-contained HTML page string. render walks the lines
 * once with a shared index: first an optional "# " title, then "- key：value" rows for the info
 * strip, then the body. In the body, local helpers open and close sections, lists, paragraphs and
 * tables through shared flags. Each ## and ### heading is recorded in heads, and that one list
 * feeds the table-of-contents links and the JavaScript id and name arrays in the same order. page
 * splices the pieces into a fixed template whose script runs the drawer, scroll highlighting and
 * table swipe hints.
 */
package com.lanbevan.app.ui

/**
 * 把 AI 产出的 Markdown 会议要点转成带目录的单页 HTML。
 *
 * 页面形态：顶部 hero 卡 + 信息条 + 顶栏「☰ 目录 + 当前段落」+
 * 抽屉目录（id 锚点平滑跳 + 滚动高亮）+ 按 ## 分色的整卡 + 回到顶部。
 */
object MarkdownHtml {

    // 按 ## 标题语义着色（关键词表，覆盖常见会议纪要段落；未命中走 RAINBOW 轮转）
    private val COLORS = listOf(
        Regex("概要|定性|摘要") to "#1F8878",
        Regex("背景|缘起|现状") to "#3A73D8",
        Regex("议题|讨论|要点") to "#E07008",
        Regex("待办|行动|任务|事项") to "#C0399A",
        Regex("数字|事实|数据") to "#0F8FB8",
        Regex("原话|引用") to "#8A52D4",
        Regex("参与者|人物|人员|与会") to "#138A77",
        Regex("次要|边角|补充|附录|其他") to "#C9570E"
    )

    /**
     * Fallback palette used when no keyword matches; its first entry also colours any content that
     * appears before the first ## heading.
     */
    private val RAINBOW = listOf("#138A77", "#C0399A", "#3A73D8", "#E07008", "#8A52D4", "#C9570E")

    /**
     * Keyword rows are tried in list order and the first hit wins. For example, "讨论与背景" matches
     * the 背景 row before the 讨论 row and gets #3A73D8. With no hit, index 7 gives RAINBOW[7 % 6] =
     * "#C0399A".
     */
    fun colorFor(title: String, index: Int): String {
        for ((re, c) in COLORS) if (re.containsMatchIn(title)) return c
        return RAINBOW[index % RAINBOW.size]
    }

    /**
     * Ampersands are replaced first so the entities produced by the later replacements are not
     * escaped a second time.
     */
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Works on already-escaped text and applies three lazy, non-nesting passes in order: backtick
     * code, then **bold**, then full-width parentheses wrapped in the .q highlight span.
     */
    fun inline(s: String): String {
        var h = esc(s)
        h = h.replace("`([^`]+?)`".toRegex()) { "<code>${it.groupValues[1]}</code>" }
        h = h.replace("\\*\\*([^*]+?)\\*\\*".toRegex()) { "<strong>${it.groupValues[1]}</strong>" }
        // The full-width parentheses stay in the output and only gain the .q styling, which the
        // footer text describes as a mark to confirm.
        h = h.replace("（([^）]+?)）".toRegex()) { "<span class=\"q\">（${it.groupValues[1]}）</span>" }
        return h
    }

    /**
     * Splits at the first full-width colon only. ci > 0 requires a non-empty key, so "- 时间：下午"
     * becomes <div><b>时间</b>下午</div>, while a line with no colon, or one that starts with the
     * colon, goes through inline whole.
     */
    private fun metaRow(line: String): String {
        val kv = line.removePrefix("- ").trim()
        val ci = kv.indexOf('：')
        return if (ci > 0) "<div><b>${esc(kv.substring(0, ci))}</b>${inline(kv.substring(ci + 1))}</div>"
        else "<div>${inline(kv)}</div>"
    }

    /**
     * True for a trimmed row made only of pipes, dashes, colons and spaces between an opening and
     * closing pipe, such as "|---|:--:|". It never matches a row containing letters.
     */
    private fun isTableSep(l: String) = l.trim().matches(Regex("^\\|[\\s\\-:|]+\\|$"))

    /**
     * id is both the element anchor and the TOC target; level is 2 for ## and 3 for ###.
     */
    private data class Head(val id: String, val text: String, val level: Int, val color: String)

    fun render(md: String, fallbackTitle: String): String {
        var title = fallbackTitle
        // CRLF and lone CR are normalised to LF before splitting so every later check sees clean
        // lines.
        val lines = md.replace("\r\n", "\n").replace("\r", "\n").lines()
        var i = 0

        // 首个非空行若是 # 标题 -> 卡片大标题，并从正文里剔除。
        while (i < lines.size && (lines[i].isBlank())) i++
        if (i < lines.size && lines[i].startsWith("# ")) {
            // Only a first non-blank line starting with "# " overrides fallbackTitle; otherwise
            // the caller's title stays.
            title = lines[i].removePrefix("# ").trim()
            i++
        }

        // 标题后的「- 键：值」行进信息条，遇到 ---/*** 或其他内容即结束
        val meta = StringBuilder()
        // Blank lines are skipped, and a --- or *** line is consumed and ends the strip. Any other
        // non-list line breaks out without being consumed, so the body loop handles it. Indented
        // "- " lines also count because the check uses trimStart.
        while (i < lines.size) {
            val line = lines[i]
            if (line.isBlank()) { i++; continue }
            if (line.trim() == "---" || line.trim() == "***") { i++; break }
            if (!line.trimStart().startsWith("- ") || line.startsWith("#")) break
            meta.append(metaRow(line.trim()))
            i++
        }

        val heads = mutableListOf<Head>()
        val body = StringBuilder()

        // Every block opener closes the other two kinds, so at most one of list, paragraph or
        // table is open at any moment.
        var inSection = false
        var listDepth = 0
        var inPara = false
        var inTable = false
        var currentColor = RAINBOW[0]
        var colorIdx = 0

        // Emits one </ul> per open nesting level, returning listDepth to 0.
        fun closeList() { while (listDepth > 0) { body.append("</ul>"); listDepth-- } }
        fun closePara() { if (inPara) { body.append("</p>"); inPara = false } }
        fun closeTable() { if (inTable) { body.append("</tbody></table></div>"); inTable = false } }
        fun closeBlocks() { closeList(); closePara(); closeTable() }
        // The section is only closed at the next ## or at the end, so a ## card holds everything
        // up to the following ##.
        fun closeSection() { if (inSection) { closeBlocks(); body.append("</div></section>"); inSection = false } }
        // Opens an anonymous card with no id or h2. This happens only for content before the first
        // ##, when colorIdx is still 0, so that card uses RAINBOW[0].
        fun ensureSection() {
            if (!inSection) {
                currentColor = RAINBOW[colorIdx % RAINBOW.size]
                body.append("<section><div class=\"body\">"); inSection = true
            }
        }

        while (i < lines.size) {
            val raw = lines[i]
            val trimmed = raw.trim()
            i++

            if (trimmed.isEmpty()) { closeBlocks(); continue }

            // ## 一级 section（目录 + 整卡）
            if (trimmed.startsWith("## ")) {
                closeSection()
                val t = trimmed.removePrefix("## ").trim()
                // ## and ### share one counter. "## A", "### B", "## C" get s1, s2, s3.
                val id = "s${heads.size + 1}"
                // colorIdx advances on every ##, including keyword matches, so the fallback
                // rotation counts all ## headings.
                val c = colorFor(t, colorIdx); colorIdx++
                currentColor = c
                heads.add(Head(id, t, 2, c))
                // Appending "14" to the six-digit colour forms an #RRGGBBAA value, a faint tint of
                // the same hue for the heading background.
                body.append("<section id=\"$id\"><h2 style=\"border-left-color:$c;background:${c}14;color:$c\">${esc(t)}</h2><div class=\"body\">")
                inSection = true
                continue
            }
            // ### 子段落
            if (trimmed.startsWith("### ")) {
                // The anchor sits on the h3 itself, and it takes the colour of the enclosing ##
                // card.
                ensureSection(); closeBlocks()
                val t = trimmed.removePrefix("### ").trim()
                val id = "s${heads.size + 1}"
                heads.add(Head(id, t, 3, currentColor))
                body.append("<h3 id=\"$id\" style=\"border-left-color:$currentColor;color:$currentColor\">${esc(t)}</h3>")
                continue
            }
            // 末级标题兜底
            if (trimmed.startsWith("#")) {
                // Catches "#", "####" and deeper, plus "#word" without a space. These render as h3
                // without an id and never enter the TOC.
                ensureSection(); closeBlocks()
                body.append("<h3 style=\"border-left-color:$currentColor;color:$currentColor\">${esc(trimmed.trimStart('#').trim())}</h3>")
                continue
            }
            // 水平线
            if (trimmed == "---" || trimmed == "***") { ensureSection(); closeBlocks(); body.append("<hr>"); continue }

            // Markdown 表格（待办表等）
            if (trimmed.startsWith("|")) {
                ensureSection()
                closePara(); closeList()
                // Separator rows produce no output; they only decide, via the look-ahead below,
                // whether the previous row is a header.
                if (isTableSep(trimmed)) continue
                // trim('|') strips all outer pipes before splitting, so "| a | b |" gives ["a",
                // "b"].
                val cells = trimmed.trim('|').split("|").map { it.trim() }
                // i has already advanced, so lines[i] is the row after this one. The look-ahead
                // applies only to a table's first row.
                val headerNext = !inTable && i < lines.size && isTableSep(lines[i])
                if (!inTable) {
                    body.append("<div class=\"scroll\"><table>")
                    inTable = true
                    if (headerNext) {
                        body.append("<thead><tr>")
                        for (c in cells) body.append("<th style=\"background:${currentColor}14;color:$currentColor\">${inline(c)}</th>")
                        body.append("</tr></thead><tbody>")
                        // The header row is not repeated as a body row; the separator that follows
                        // is then skipped by the check above.
                        continue
                    }
                    // Without a separator after it, the first row opens tbody directly and renders
                    // as an ordinary data row.
                    body.append("<tbody>")
                }
                body.append("<tr>")
                for (c in cells) body.append("<td>${inline(c)}</td>")
                body.append("</tr>")
                continue
            }

            // 列表（按缩进算层级，Tab 算两格）
            val lm = raw.replace("\t", "  ").takeIf { it.trimStart().startsWith("- ") || it.trimStart().startsWith("* ") }
            if (lm != null) {
                ensureSection(); closePara(); closeTable()
                val indent = lm.length - lm.trimStart(' ').length
                // Two spaces per level: 0–1 spaces give depth 1 and 2–3 give depth 2. A jump from
                // 0 to 4 spaces opens two <ul> at once.
                val target = indent / 2 + 1
                while (listDepth < target) { body.append("<ul>"); listDepth++ }
                while (listDepth > target) { body.append("</ul>"); listDepth-- }
                // Only the first marker and its following whitespace are removed, so nested
                // markers inside the text stay.
                val t = raw.trimStart().replaceFirst("^[-*]\\s+".toRegex(), "")
                body.append("<li>${inline(t)}</li>")
                continue
            }

            // 普通段落
            ensureSection(); closeList(); closeTable()
            // Consecutive non-blank text lines join into one paragraph separated by <br>.
            if (!inPara) { body.append("<p>"); inPara = true } else body.append("<br>")
            body.append(inline(trimmed))
        }
        // Flushes whatever block and card are still open after the last line.
        closeSection()

        // Built from heads in the same order as ids and names, so link index k in the script
        // matches array index k.
        val tocHtml = StringBuilder()
        for (h in heads) {
            tocHtml.append(
                "<a href=\"#${h.id}\" data-id=\"${h.id}\" class=\"${if (h.level == 3) "lv3" else ""}\">" +
                    "<i class=\"dot\" style=\"background:${h.color}\"></i><span>${esc(h.text)}</span></a>"
            )
        }

        // jsStr output goes inside a double-quoted JavaScript literal, and the script later
        // assigns it through textContent.
        val namesJs = heads.joinToString(",") { "\"${jsStr(it.text)}\"" }
        // Ids are generated as "s" plus a number, so they go into the literal unchanged.
        val idsJs = heads.joinToString(",") { "\"${it.id}\"" }

        // The title is escaped here; meta, toc and body were escaped piece by piece while being
        // built.
        return page(
            title = esc(title),
            meta = meta.toString(),
            toc = tocHtml.toString(),
            body = body.toString(),
            idsJs = idsJs,
            namesJs = namesJs,
            hasToc = heads.size > 0
        )
    }

    /**
     * Backslashes are doubled before quotes are escaped so the added backslashes are not doubled
     * again. For example, a"b<c becomes a\"bc.
     */
    private fun jsStr(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("<", "").replace("&", "")

    /**
     * Interpolates the parts verbatim into fixed markup. The meta box is dropped when empty, and
     * the toc bar is dropped when there are no headings, which is why the script checks btn and
     * cur before use. spy picks the last heading whose top is within 66 px of the viewport top
     * (rect.top + y − 64 ≤ y + 2), with −1 meaning none. last starts at −2 so the first call
     * always updates. The back-to-top button shows past 420 px. Link clicks close the drawer and
     * scroll 170 ms later. A swipe hint is inserted after a .scroll box whose content exceeds its
     * width by more than 2 px.
     */
    private fun page(title: String, meta: String, toc: String, body: String, idsJs: String, namesJs: String, hasToc: Boolean): String = """<!doctype html><html lang="zh-CN"><head>
<meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1,viewport-fit=cover">
<style>
*{box-sizing:border-box}
html{scroll-behavior:smooth;-webkit-text-size-adjust:100%}
body{margin:0;background:#F2F8F7;color:#25403D;font:15px/1.8 -apple-system,BlinkMacSystemFont,"PingFang SC","Microsoft YaHei",sans-serif}
.wrap{padding:0 12px calc(76px + env(safe-area-inset-bottom))}
.hero{background:linear-gradient(120deg,#E8F6F3,#DAEFEA);border-left:4px solid #48A096;border-radius:0 12px 12px 0;padding:13px 15px;margin:12px 0 10px}
.hero .t{font-size:17px;font-weight:700;color:#1c8278;line-height:1.5}
.meta{background:#fff;border:1px solid #E2EFEC;border-radius:12px;padding:9px 14px;margin-bottom:6px}
.meta div{font-size:12.5px;line-height:1.75;color:#6C8580;padding:2px 0;word-break:break-all}
.meta b{color:#3D5C57;font-weight:600}
.tocbar{position:sticky;top:0;z-index:20;display:flex;align-items:center;gap:10px;margin:0 -12px 4px;padding:8px 14px;background:rgba(242,248,247,.95);border-bottom:1px solid #DCEAE7}
.tocbtn{flex:none;border:0;border-radius:9px;background:#1C8278;color:#fff;font:600 13px/1 inherit;padding:9px 14px}
.cur{flex:1;min-width:0;font-size:13px;color:#6C8580;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}
.mask{position:fixed;inset:0;background:rgba(18,48,44,.45);z-index:30;opacity:0;pointer-events:none;transition:opacity .2s}
.mask.on{opacity:1;pointer-events:auto}
.toc{position:fixed;left:0;right:0;top:0;max-height:80vh;overflow:auto;z-index:31;background:#fff;border-radius:0 0 18px 18px;padding:calc(10px + env(safe-area-inset-top)) 8px 14px;box-shadow:0 12px 34px rgba(18,60,55,.26);transform:translateY(-102%);transition:transform .22s ease}
.toc.on{transform:translateY(0)}
.toc h4{margin:2px 0 6px;padding:0 10px;font-size:12px;color:#8AA49E;font-weight:600;letter-spacing:.06em}
.toc a{display:flex;align-items:center;gap:9px;text-decoration:none;color:#25403D;font-size:14.5px;padding:9px 10px;border-radius:9px}
.toc a.lv3{font-size:13.5px;color:#5C7B75;padding-left:28px}
.toc .dot{flex:none;width:7px;height:7px;border-radius:50%}
.toc a.lv3 .dot{width:5px;height:5px;opacity:.65}
.toc a.act{background:#EAF5F3;color:#1c8278;font-weight:700}
section{background:#fff;border:1px solid #E2EFEC;border-radius:14px;margin:10px 0;overflow:hidden;scroll-margin-top:54px}
h2{margin:0;font-size:15.5px;font-weight:700;padding:11px 14px 11px 11px;border-left:5px solid;line-height:1.5}
.body{padding:2px 15px 12px}
h3{margin:15px 0 5px;font-size:14.5px;font-weight:700;padding-left:10px;border-left:3px solid;scroll-margin-top:60px;line-height:1.6}
ul{margin:6px 0;padding-left:19px}
ul ul{margin:2px 0;padding-left:17px}
li{margin:4px 0}
li::marker{color:#9CBAB4}
p{margin:7px 0}
code{background:#EAF3F1;border-radius:4px;padding:1px 5px;font-size:13px;font-family:ui-monospace,Menlo,Consolas,monospace}
hr{border:0;border-top:1px dashed #D7E7E3;margin:13px 0}
.q{background:#FFF3DC;color:#8A5300;border-radius:4px;padding:0 4px;font-size:13px}
.scroll{overflow-x:auto;-webkit-overflow-scrolling:touch;margin:8px 0}
/* 先让表格缩进屏幕（手机上待办表就 3 列，挤一挤放得下）；实在放不下才横向滚动，
   而且要把「能滑」这件事说出来 —— 只裁掉一列不给提示，用户以为那列不存在。 */
table{border-collapse:collapse;width:100%;min-width:100%;font-size:13px}
th,td{border:1px solid #E4F0ED;padding:7px 9px;text-align:left;vertical-align:top;line-height:1.65;min-width:52px}
th{font-weight:700;white-space:nowrap}
.swipe{font-size:11.5px;color:#9CBAB4;text-align:right;margin:-4px 2px 8px}
.top{position:fixed;right:14px;bottom:calc(18px + env(safe-area-inset-bottom));z-index:15;width:44px;height:44px;border:0;border-radius:50%;background:#1C8278;color:#fff;font-size:18px;box-shadow:0 6px 18px rgba(28,130,120,.42);opacity:0;pointer-events:none;transition:opacity .2s}
.top.on{opacity:1;pointer-events:auto}
.ft{color:#8AA49E;font-size:12px;line-height:1.75;padding:10px 4px 0}
</style></head><body>
<div class="mask" id="mask"></div>
<nav class="toc" id="toc"><h4>目录 · 点一下跳过去</h4>$toc</nav>
<div class="wrap">
<div class="hero"><div class="t">$title</div></div>
${if (meta.isEmpty()) "" else "<div class=\"meta\">$meta</div>"}
${if (hasToc) "<div class=\"tocbar\"><button class=\"tocbtn\" id=\"tocbtn\">☰ 目录</button><span class=\"cur\" id=\"cur\"></span></div>" else ""}
$body
<div class="ft">本纪要由 AI 通读逐字稿全文后提炼。语音转写有噪声，<span class="q">（疑为…）</span>这类标记处以当事人确认为准。</div>
</div>
<button class="top" id="top">↑</button>
<script>
(function(){
var ids=[$idsJs],names=[$namesJs];
var toc=document.getElementById('toc'),mask=document.getElementById('mask'),btn=document.getElementById('tocbtn');
var cur=document.getElementById('cur'),top=document.getElementById('top');
var links=[].slice.call(toc.querySelectorAll('a'));
function close(){toc.classList.remove('on');mask.classList.remove('on');}
function open(){toc.classList.add('on');mask.classList.add('on');}
if(btn){btn.onclick=function(){toc.classList.contains('on')?close():open();};}
mask.onclick=close;
links.forEach(function(a){a.onclick=function(e){
  e.preventDefault();close();
  var el=document.getElementById(a.getAttribute('data-id'));
  if(el){setTimeout(function(){el.scrollIntoView({behavior:'smooth',block:'start'});},170);}
};});
var last=-2;
function spy(){
  var y=window.scrollY||document.documentElement.scrollTop,k=-1;
  for(var i=0;i<ids.length;i++){
    var el=document.getElementById(ids[i]);
    if(el&&el.getBoundingClientRect().top+y-64<=y+2)k=i;
  }
  top.classList.toggle('on',y>420);
  if(k===last)return;last=k;
  if(cur)cur.textContent=k<0?'点这里跳到任意板块':names[k];
  links.forEach(function(a,i){a.classList.toggle('act',i===k);});
}
window.addEventListener('scroll',spy,{passive:true});spy();
// 放不下的表格才提示可滑动（放得下就别啰嗦）
[].forEach.call(document.querySelectorAll('.scroll'),function(d){
  if(d.scrollWidth>d.clientWidth+2){
    var t=document.createElement('div');t.className='swipe';t.textContent='← 表格较宽，可左右滑动 →';
    d.parentNode.insertBefore(t,d.nextSibling);
  }
});
})();
</script></body></html>"""
}
