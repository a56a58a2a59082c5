#!/usr/bin/env python3
"""Pins the ids of the committed R.java files: writes <res>/values/public.xml for each resource
that <res> defines, with the id that the project's R.java files give its name.
Usage: public_ids.py <java source root> <res dir>"""
import os, re, sys

def r_ids(src):
    ids, where = {}, {}
    for d, _, fs in os.walk(src):
        if "R.java" not in fs:
            continue
        p = os.path.join(d, "R.java"); typ = None
        for line in open(p, encoding="utf-8"):
            m = re.search(r"class (\w+) \{", line)
            if m and m.group(1) != "R":
                typ = m.group(1); continue
            m = re.search(r"public static (?:final )?int (\w+) = (0x[0-9a-fA-F]+|\d+);", line)
            if m and typ and typ != "styleable":
                ids.setdefault((typ, m.group(1)), set()).add(int(m.group(2), 0))
                where.setdefault((typ, m.group(1)), set()).add(p)
    return ids, where

def defined(res):
    out = set()
    for d in sorted(os.listdir(res)):
        folder = d.split("-")[0]
        for f in sorted(os.listdir(os.path.join(res, d))):
            text = open(os.path.join(res, d, f), encoding="utf-8", errors="replace").read() if f.endswith(".xml") else ""
            if folder != "values":
                out.add((folder, f.split(".")[0]))
            elif f == "public.xml":
                continue
            else:
                for tag, name in re.findall(r'<(\w[\w-]*)\s[^>]*?name="([^"]+)"', text):
                    if tag == "item":
                        t = re.search(r'<item\s[^>]*?type="(\w+)"[^>]*?name="%s"|<item\s[^>]*?name="%s"[^>]*?type="(\w+)"' % (re.escape(name), re.escape(name)), text)
                        tag = t.group(1) or t.group(2) if t else None
                    tag = {"string-array": "array", "integer-array": "array", "declare-styleable": None, "plurals": "plurals"}.get(tag, tag)
                    if tag in ("string", "color", "dimen", "style", "attr", "bool", "integer", "array", "id", "plurals", "drawable"):
                        out.add((tag, name))
            out.update(("id", n) for n in re.findall(r'@\+id/(\w+)', text))
    return out

def main(src, res):
    ids, where = r_ids(src)
    lines, used = [], {}
    for typ, name in sorted(defined(res)):
        got = ids.get((typ, name.replace(".", "_")))
        if not got:
            continue
        if len(got) > 1:
            sys.exit("public_ids: %s/%s has two ids in %s" % (typ, name, sorted(where[(typ, name.replace(".", "_"))])))
        i = got.pop()
        if i in used:
            sys.exit("public_ids: id 0x%x given to %s and %s" % (i, used[i], name))
        used[i] = name
        lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (typ, name, i))
        if typ == "id":  # aapt pins only ids declared as items
            lines.append('  <item type="id" name="%s"/>' % name)
    os.makedirs(os.path.join(res, "values"), exist_ok=True)
    with open(os.path.join(res, "values", "public.xml"), "w") as f:
        f.write("<resources>\n%s\n</resources>\n" % "\n".join(lines))

if __name__ == "__main__":
    main(*sys.argv[1:3])
