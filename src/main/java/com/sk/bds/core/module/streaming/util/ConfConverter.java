/*
 * Converts a UI flow description (JSON with flow props, a node list and per-node links) into a
 * streaming config made of flow settings, an ordered list of branches holding components, and
 * optional meta tables. toConfig first walks the link graph from every READER node into linear
 * paths. It then cuts each path at its first node with more than one incoming link, so shared
 * tails become branches of their own. Finally it rewrites each node's props, using branch
 * positions to fill fork targets and function sources. main feeds it a sample file from the
 * classpath, and the input's node objects and props are changed in place.
 */
package com.sk.bds.core.module.streaming.util;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ConfConverter {
    /**
     * 샘플 UI Meta 파일을 읽어들여 Jsob Object로 만들어준다.
     *
     */
    public static void main(String[] args) {
        StringBuilder template = new StringBuilder();

        try {
            String templateFileName = "ui_meta_sample.json";
            // Loaded through the context class loader, so the file must be on the classpath; if it
            // is missing or unreadable, the exception is printed and toConfig still runs on
            // whatever text was collected.
            InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(templateFileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = br.readLine();

            while (line != null) {
                template.append(line);
                template.append(System.lineSeparator());
                line = br.readLine();
            }

            br.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        toConfig(template.toString());
    }

    /**
     * UI Meta를 DPStreaming Config로 변경
     *
     */
    public static JsonObject toConfig(String input) {
        JsonObject result = new JsonObject();
        JsonObject meta = new JsonObject(input);

        // The type field must be present; only a "streaming" meta (any case) gets flow settings,
        // and two of them are renamed: executorNumbers becomes numExecutors and thriftPort becomes
        // thriftServerPort.
        String moduleType = meta.getString("type");
        if (moduleType.equalsIgnoreCase("streaming")) {
            JsonObject flowProps = meta.getJsonObject("props");
            result.put("name", flowProps.getString("name"));
            result.put("interval", flowProps.getInteger("interval"));
            result.put("driverMemory", flowProps.getString("driverMemory"));
            result.put("driverCores", flowProps.getInteger("driverCores"));
            result.put("executorMemory", flowProps.getString("executorMemory"));
            result.put("executorCores", flowProps.getInteger("executorCores"));
            result.put("numExecutors", flowProps.getInteger("executorNumbers"));
            result.put("queue", flowProps.getString("queue"));
            result.put("thriftServerPort", flowProps.getInteger("thriftPort"));
        }

        // nodeStore indexes nodes by uuid. nodeCount holds, per node id, how many non-META nodes
        // link to it, so a value above 1 marks a join. startNodes holds one growing path per
        // READER and, later, one per fork target.
        Map<String, JsonObject> nodeStore = new HashMap();
        Map<String, Integer> nodeCount = new HashMap();
        Set<List<String>> startNodes = new LinkedHashSet<List<String>>();
        JsonArray nodes = meta.getJsonArray("nodes");
        JsonArray metaNodes = new JsonArray();

        // The rename runs before any other pass so that the FILTER handling below, which matches
        // "string-contain", also applies to nodes sent as "stringContain"; it changes the input
        // node itself.
        nodes.forEach(n -> {
            JsonObject node = (JsonObject) n;
            String subType = node.getString("type");
            if (subType.equals("stringContain")) {
                node.put("type", "string-contain");
            }
        });

        nodes.forEach(n -> {
            JsonObject node = (JsonObject) n;
            String uuid = node.getString("uuid");
            nodeStore.put(uuid, node);

            String group = node.getString("group");
            if (group.equalsIgnoreCase("READER")) {
                List<String> branch = new ArrayList();
                branch.add(uuid);

                startNodes.add(branch);
            } else if (group.equalsIgnoreCase("META")) {
                metaNodes.add(node);
            }

            // META nodes are kept out of the branches and their links are not counted; every other
            // node needs a link array, possibly empty.
            if (!group.equalsIgnoreCase("META")) {
                JsonArray link = node.getJsonArray("link");

                link.forEach(item -> {
                    String id = (String) item;

                    if (nodeCount.containsKey(id)) {
                        nodeCount.put(id, nodeCount.get(id) + 1);
                    } else {
                        nodeCount.put(id, 1);
                    }
                });
            }
        });

        System.out.println("Node Count: " + nodeCount);

        // Each pass moves every unfinished path one node forward. A single link appends its
        // target, several links close the path with END and start one new path per target, and no
        // link closes it. The loop stops after a pass that changed nothing. Example: with R→A, A
        // linking B and C, and B→W, the passes give [R,A], then [R,A,END] plus [B] and [C], then
        // [B,W] and [C,END], then [B,W,END].
        while (true) {
            boolean isEnded = false;
            // branches that start at a fork join the set after the pass, not while it is iterated
            List<List<String>> forkedNodes = new ArrayList();
            Iterator<List<String>> iterator = startNodes.iterator();
            while (iterator.hasNext()) {
                List<String> brList = iterator.next();
                String nextNodeId = brList.get(brList.size() - 1);

                if (!nextNodeId.equals("END")) {
                    JsonObject nextNode = nodeStore.get(nextNodeId);
                    JsonArray link = nextNode.getJsonArray("link");

                    if (link.size() == 1) {
                        brList.add(link.getString(0));
                    } else if (link.size() > 1) {
                        brList.add("END");
                        List<String> linkList = link.getList();
                        for (String id : linkList) {
                            List<String> newList = new ArrayList();
                            newList.add(id);

                            forkedNodes.add(newList);
                        }
                    } else {
                        brList.add("END");
                    }

                    isEnded = true;
                }
            }
            // Equal one-element lists created in the same pass, from two forks that target the
            // same node, collapse into one entry of the set.
            startNodes.addAll(forkedNodes);

            if (!isEnded) {
                break;
            }
        }

        // startNodes에서 구분 (최소한 1번) -> 2개 이상의 branch를 하나로 합친다.
        Set<List<String>> branchList = new LinkedHashSet<List<String>>();
        // The iterator is created once, before the outer loop, so after the first pass it is
        // exhausted: a second pass finds nothing, leaves isDetected false and ends the loop.
        Iterator<List<String>> nodeIterator = startNodes.iterator();
        while (true) {
            boolean isDetected = false;

            while (nodeIterator.hasNext()) {
                List<String> nodeIdList = nodeIterator.next();
                System.out.println("Branch (Step1): " + nodeIdList);

                List<String> newNodeIdList = new ArrayList();
                boolean isSplitted = false;
                // Cuts the path before its first node with more than one incoming link: the prefix
                // becomes one branch and the rest a second one. Later join nodes on the same path
                // do not cut again, and END markers are dropped.
                for (String nodeId : nodeIdList) {
                    if (nodeCount.containsKey(nodeId)) {
                        if (!isSplitted && nodeCount.get(nodeId) > 1) {
                            branchList.add(newNodeIdList);
                            newNodeIdList = new ArrayList();
                            isSplitted = true;
                            isDetected = true;
                        }
                    }

                    if (!nodeId.equals("END")) {
                        newNodeIdList.add(nodeId);
                    }
                }

                // newNodeIdList가 List에 들어가 있는지 확인
                if (branchList.contains(newNodeIdList)) {
                    branchList.remove(newNodeIdList);
                }

                branchList.add(newNodeIdList);
            }

            if (!isDetected) {
                break;
            }
        }

        System.out.println("Branch List (Step 2): " + branchList);

        JsonArray branches = new JsonArray();
        Iterator<List<String>> iterator = branchList.iterator();
        // branchSeq is the position of the branch being built. FORK targets and FUNCTION sources
        // use the same numbering, since both count through branchList in the same iteration order.
        int branchSeq = 0;

        while (iterator.hasNext()) {
            JsonObject branch = new JsonObject();
            List<String> nodeIdList = iterator.next();
            JsonArray components = new JsonArray();

            for (String nodeId : nodeIdList) {
                JsonObject node = nodeStore.get(nodeId);
                JsonObject component = new JsonObject();
                String subType = node.getString("type");
                component.put("subType", subType);

                String group = node.getString("group");
                component.put("group", group);

                // Component Group: Reader
                if (group.equalsIgnoreCase("READER")) {
                    // Do Nothing
                }
                // Component Group: Parser
                else if (group.equalsIgnoreCase("PARSER")) {
                    JsonObject props = node.getJsonObject("props");

                    JsonArray columnList = props.getJsonArray("columnList");
                    props.remove("columnList");

                    JsonArray newColumnList = new JsonArray();
                    JsonArray indexList = new JsonArray();
                    // Each column entry needs column and dataType. A non-string type is appended
                    // after a colon, so {id, int} becomes "id:int" while {msg, string} stays
                    // "msg".
                    List<LinkedHashMap> columns = (List<LinkedHashMap>) columnList.getList();

                    for (int i = 0; i < columns.size(); i++) {
                        LinkedHashMap column = columns.get(i);

                        String columnName = (String) column.get("column");
                        String columnType = (String) column.get("dataType");

                        // For csv, every column needs an index flag. indices collects the
                        // positions of flagged columns, e.g. flags true, false, true give [0,2],
                        // and is only set when at least one column is flagged.
                        if (subType.equalsIgnoreCase("csv")) {
                            boolean index = (boolean) column.get("index");
                            if (index) {
                                indexList.add(i);
                                props.put("indices", indexList);
                            }
                        }

                        if (columnType.equalsIgnoreCase("string")) {
                            newColumnList.add(columnName);
                        } else {
                            newColumnList.add(columnName + ":" + columnType);
                        }
                    }

                    props.put("columns", newColumnList);

                    // grok and userDefined parsers replace their lists of one-field objects with
                    // plain string arrays of those fields.
                    if (subType.equalsIgnoreCase("grok")) {
                        JsonArray patternArray = new JsonArray();
                        JsonArray patterns = props.getJsonArray("patterns");
                        List<LinkedHashMap> patternList = (List<LinkedHashMap>) patterns.getList();

                        for (int i = 0; i < patternList.size(); i++) {
                            LinkedHashMap patternMap = patternList.get(i);

                            String pattern = (String) patternMap.get("pattern");
                            patternArray.add(pattern);
                        }

                        props.put("patterns", patternArray);
                    } else if (subType.equalsIgnoreCase("userDefined")) {
                        JsonArray argArray = new JsonArray();
                        JsonArray args = props.getJsonArray("args");

                        args.forEach(argObj -> {
                            String arg = ((JsonObject) argObj).getString("arg");
                            argArray.add(arg);
                        });

                        props.put("args", argArray);
                    }
                }
                // Component Group: Fork
                else if (group.equalsIgnoreCase("FORK")) {
                    // Every branch containing any linked node has its position recorded, and the
                    // TreeSet drops repeats and sorts. In the fork example, with branches [R,A],
                    // [B,W] and [C], fork A gets [1,2].
                    Set<Integer> targetBranches = new TreeSet();
                    JsonArray link = node.getJsonArray("link");
                    List<String> linkList = link.getList();

                    for (String linkId : linkList) {
                        int brCnt = 0;

                        Iterator<List<String>> tempIterator = branchList.iterator();
                        while (tempIterator.hasNext()) {
                            List<String> br = tempIterator.next();
                            if (br.contains(linkId)) {
                                targetBranches.add(brCnt);
                            }

                            brCnt++;
                        }
                    }

                    // TreeSet -> JsonArray 변환
                    JsonArray targetIdList = new JsonArray();
                    for (Object sourceId : targetBranches.toArray()) {
                        targetIdList.add((int)sourceId);
                    }

                    JsonObject props = node.getJsonObject("props");
                    props.put("targetBranches", targetIdList);

                    // decision forks also get a conditions array built from the condition field of
                    // each conditionList entry; conditionList itself stays in props.
                    if (subType.equalsIgnoreCase("decision")) {
                        JsonArray condArray = new JsonArray();
                        JsonArray conditions = props.getJsonArray("conditionList");

                        List<LinkedHashMap> condList = (List<LinkedHashMap>) conditions.getList();

                        for (int i = 0; i < condList.size(); i++) {
                            LinkedHashMap condMap = condList.get(i);

                            String cond = (String) condMap.get("condition");
                            condArray.add(cond);
                        }

                        props.put("conditions", condArray);
                    }
                }
                // Component Group: Function
                else if (group.equalsIgnoreCase("FUNCTION")) {
                    // Source Branches 찾기
                    Set<Integer> sourceBranches = new TreeSet();
                    String uuid = node.getString("uuid");

                    Iterator<String> tmpIter = nodeStore.keySet().iterator();
                    while (tmpIter.hasNext()) {
                        JsonObject n = nodeStore.get(tmpIter.next());
                        JsonArray link = n.getJsonArray("link");
                        String tmpNodeId = n.getString("uuid");

                        List<String> linkList = link.getList();
                        for (String linkId : linkList) {
                            if (linkId.equals(uuid)) {
                                int brCnt = 0;

                                Iterator<List<String>> tempIterator = branchList.iterator();
                                while (tempIterator.hasNext()) {
                                    List<String> br = tempIterator.next();
                                    if (br.contains(tmpNodeId)) {
                                        if (brCnt != branchSeq) {
                                            sourceBranches.add(brCnt);
                                        }
                                    }

                                    brCnt++;
                                }
                            }
                        }
                    }

                    // TreeSet -> JsonArray 변환
                    JsonArray sourceIdList = new JsonArray();
                    for (Object sourceId : sourceBranches.toArray()) {
                        sourceIdList.add((int)sourceId);
                    }

                    JsonObject props = node.getJsonObject("props");

                    if (subType.equalsIgnoreCase("event")) {
                        JsonArray entryPoints = props.getJsonArray("entryPoints");

                        JsonArray newEntryPoints = new JsonArray();

                        entryPoints.forEach(entry -> {
                            JsonObject entryPoint = (JsonObject) entry;
                            newEntryPoints.add(entryPoint.getString("entryPoint"));
                        });

                        props.put("entryPoints", newEntryPoints);
                    } else if (subType.equalsIgnoreCase("sql")) {
                        JsonArray columnList = props.getJsonArray("columnList");
                        props.remove("columnList");

                        JsonArray newColumnList = new JsonArray();
                        List<LinkedHashMap> columns = (List<LinkedHashMap>) columnList.getList();

                        for (int i = 0; i < columns.size(); i++) {
                            LinkedHashMap column = columns.get(i);

                            String columnName = (String) column.get("column");
                            String columnType = (String) column.get("dataType");

                            if (columnType.equalsIgnoreCase("string")) {
                                newColumnList.add(columnName);
                            } else {
                                newColumnList.add(columnName + ":" + columnType);
                            }
                        }

                        props.put("columns", newColumnList);

                        // A window of 0 is removed from sql props and any other value is kept; the
                        // value must be an integer.
                        if (props.containsKey("window")) {
                            int window = props.getInteger("window");

                            if (window == 0) {
                                props.remove("window");
                            }
                        }
                    }

                    if (sourceIdList.size() > 0) {
                        props.put("sourceBranches", sourceIdList);
                    }
                }
                // Component Group: Writer
                else if (group.equalsIgnoreCase("WRITER")) {
                    JsonObject props = node.getJsonObject("props");

                    if (subType.equalsIgnoreCase("userDefined")) {
                        JsonArray argArray = new JsonArray();
                        JsonArray args = props.getJsonArray("args");

                        args.forEach(argObj -> {
                            String arg = ((JsonObject) argObj).getString("arg");
                            argArray.add(arg);
                        });

                        props.put("args", argArray);
                    }
                }
                // Component Group: Filter
                else if (group.equalsIgnoreCase("FILTER")) {
                    JsonObject props = node.getJsonObject("props");

                    // string-contain turns its column entries into two parallel arrays, so
                    // targetColumns[i] is matched with values[i].
                    if (subType.equalsIgnoreCase("string-contain")) {
                        JsonArray columnList = props.getJsonArray("columnList");
                        props.remove("columnList");

                        JsonArray targetColumns = new JsonArray();
                        JsonArray values = new JsonArray();
                        List<LinkedHashMap> columns = (List<LinkedHashMap>) columnList.getList();

                        for (int i = 0; i < columns.size(); i++) {
                            LinkedHashMap column = columns.get(i);

                            String targetColumn = (String) column.get("targetColumn");
                            String value = (String) column.get("value");

                            targetColumns.add(targetColumn);
                            values.add(value);
                        }

                        props.put("targetColumns", targetColumns);
                        props.put("values", values);
                    } else if (subType.equalsIgnoreCase("split")) {
                        JsonArray columnList = props.getJsonArray("newColumnList");
                        props.remove("newColumnList");

                        JsonArray newColumnList = new JsonArray();
                        List<LinkedHashMap> columns = (List<LinkedHashMap>) columnList.getList();

                        for (int i = 0; i < columns.size(); i++) {
                            LinkedHashMap column = columns.get(i);

                            String columnName = (String) column.get("newColumn");
                            String columnType = (String) column.get("dataType");

                            if (columnType.equalsIgnoreCase("string")) {
                                newColumnList.add(columnName);
                            } else {
                                newColumnList.add(columnName + ":" + columnType);
                            }
                        }

                        props.put("newColumns", newColumnList);
                    } else if (subType.equalsIgnoreCase("substring")) {
                        JsonArray columnList = props.getJsonArray("columnList");
                        props.remove("columnList");

                        JsonArray targetColumns = new JsonArray();
                        JsonArray beginIndex = new JsonArray();
                        JsonArray endIndex = new JsonArray();
                        JsonArray newColumns = new JsonArray();

                        List<LinkedHashMap> columns = (List<LinkedHashMap>) columnList.getList();

                        for (int i = 0; i < columns.size(); i++) {
                            LinkedHashMap column = columns.get(i);

                            String targetColumn = (String) column.get("targetColumn");
                            int beginIdx = (int) column.get("beginIndex");
                            int endIdx = (int) column.get("endIndex");

                            targetColumns.add(targetColumn);
                            beginIndex.add(beginIdx);
                            endIndex.add(endIdx);

                            String newColumn = (String) column.get("newColumn");
                            String dataType = (String) column.get("dataType");

                            if (dataType.equalsIgnoreCase("string")) {
                                newColumns.add(newColumn);
                            } else {
                                newColumns.add(newColumn + ":" + dataType);
                            }
                        }

                        props.put("targetColumns", targetColumns);
                        props.put("beginIndex", beginIndex);
                        props.put("endIndex", endIndex);
                        props.put("newColumns", newColumns);
                    } else if (subType.equalsIgnoreCase("grok")) {
                        // Do nothing
                    } else if (subType.equalsIgnoreCase("userDefined")) {
                        // Do nothing
                    }
                }

                // Every node that reaches this point needs a props object. A copy is filtered so
                // that nothing is removed from props while props is being iterated. Keys whose
                // value prints as blank text, such as "" or "  ", are dropped, while empty arrays
                // print as [] and stay.
                JsonObject props = node.getJsonObject("props");
                JsonObject filteredProps = new JsonObject(props.encode());

                props.forEach(prop -> {
                    if (prop.getValue().toString().trim().length() == 0) {
                        filteredProps.remove(prop.getKey());
                    }
                });

                component.put("properties", filteredProps);
                components.add(component);
            }

            branch.put("components", components);
            branches.add(branch);
            branchSeq++;
        }

        result.put("branches", branches);

        // METADATA Handling
        JsonArray metaTables = new JsonArray();
        // META nodes become metaTables entries: the node type gives metaType, targetTable is moved
        // out of props into metaTable, and the remaining props are kept as they are. The key is
        // only added when at least one META node exists.
        metaNodes.forEach(n -> {
            JsonObject node = (JsonObject) n;
            JsonObject metaTable = new JsonObject();
            metaTable.put("metaType", node.getString("type"));

            JsonObject props = node.getJsonObject("props");
            metaTable.put("metaTable", props.getString("targetTable"));
            props.remove("targetTable");
            metaTable.put("properties", props);

            metaTables.add(metaTable);
        });

        if (metaTables.size() > 0) {
            result.put("metaTables", metaTables);
        }

        System.out.println(result.encodePrettily());
        return result;
    }
}
