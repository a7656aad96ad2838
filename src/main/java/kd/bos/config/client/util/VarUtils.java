/*
 * Expands {{name}} placeholders in a template from a variable map, matching names
 * case-insensitively and ignoring spaces around them. The text is scanned once from left to right,
 * so substituted values are never scanned again for placeholders.
 */
package kd.bos.config.client.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 模板变量处理工具类。
 *  
 */
public class VarUtils {
    private static final String var_prefix = "{{";
    private static final String var_suffix = "}}";
    
    /**
     * 获取字符串模板变量处理后的结果。
     * 
     * @param string
     * @param varMap
     * @return
     */
    public static String get(String string, Map<String, String> varMap) {
        if (string == null) return string;
        if (varMap == null) return string;
        
        // Keys are lowercased and trimmed once up front so a placeholder such as {{ Cluster }}
        // finds key "cluster"; when two keys collide after this, the later one in iteration order
        // wins.
        Map<String, String> lowerCaseVarMap = new HashMap<String, String>(varMap.size());
        for (Map.Entry<String, String> entry : varMap.entrySet()) {
            lowerCaseVarMap.put(entry.getKey().toLowerCase().trim(), entry.getValue());
        }
        
        StringBuilder s = new StringBuilder(string.length() + 100);
        String seg = string;
        
        while (true) {
            int p1 = seg.indexOf(var_prefix);
            
            if (p1 == -1) {
                s.append(seg);
                break;
            }
            else {
                s.append(seg.substring(0, p1));
                seg = seg.substring(p1 + var_prefix.length());
                
                int p2 = seg.indexOf(var_suffix);
                // An opening {{ with no closing }} is kept as plain text without the {{, so "a{{b"
                // gives "ab".
                if (p2 == -1) {
                    s.append(seg);
                    break;
                }
                else {
                    String name = seg.substring(0, p2).trim().toLowerCase();
                    String value = lowerCaseVarMap.get(name);
                    // Every referenced name must be in the map; one missing name aborts the whole
                    // expansion instead of leaving that placeholder in place.
                    if (value == null) {
                        throw new IllegalArgumentException("Variable " + name + " not configured.");
                    }
                    s.append(value);
                    seg = seg.substring(p2 + var_suffix.length());
                }
            }
        }
        
        return s.toString();
    }
}
