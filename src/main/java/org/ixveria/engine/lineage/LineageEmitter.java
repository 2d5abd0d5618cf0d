package org.ixveria.engine.lineage;

import io.openlineage.client.OpenLineage;
import io.openlineage.client.OpenLineageClient;
import io.openlineage.client.transports.HttpConfig;
import io.openlineage.client.transports.HttpTransport;

import java.net.URI;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.steps.pipeline.core.JdbcTargetHdfs;
import org.ixveria.share.Helper;

/**
 * Emits OpenLineage RunEvents for a job.
 *
 * Column-level lineage is attached as {@code columnLineage} facets (plus {@code schema}) on the
 * OUTPUT dataset of each sink. Input datasets are the non-sink nodes without incoming edges.
 *
 * Namespace policy:
 *   - Dataset namespace = {@code graph.jobType.toLowerCase()}, or {@code "eltmaestro"} when blank.
 *   - Per-record source namespace = the connection name.
 *   - Job namespace = {@code "eltmaestro"}.
 *
 * Nothing is sent unless the {@code OPENLINEAGE_URL} environment value is set.
 */
public final class LineageEmitter {

    /**
     * Producer URI stamped on every event built through OL; it identifies the emitter, not where
     * events are sent.
     */
    private static final URI PRODUCER = URI.create("https://lineage-producer.example/lineage/1.0");
    private static final String JOB_NAMESPACE = "eltmaestro";
    private static final OpenLineage OL = new OpenLineage(PRODUCER);

    private LineageEmitter() {
    }

    public static void emitStart(LineageGraph g) {
        emit(g, OpenLineage.RunEvent.EventType.START);
    }

    public static void emitComplete(LineageGraph g) {
        emit(g, OpenLineage.RunEvent.EventType.COMPLETE);
    }

    public static void emitFail(LineageGraph g) {
        emit(g, OpenLineage.RunEvent.EventType.FAIL);
    }

    /**
     * Never throws: a null graph or unset OPENLINEAGE_URL is logged and skipped, and any failure
     * while building or sending is caught and printed, so lineage cannot fail the job.
     */
    static void emit(LineageGraph g, OpenLineage.RunEvent.EventType eventType) {
        if (g == null) {
            System.err.println("[LineageEmitter] skip: graph=null eventType=" + eventType);
            return;
        }
        String url = Helper.getEnvironmentValue("OPENLINEAGE_URL");
        if (url == null || url.trim().isEmpty()) {
            System.err.println("[LineageEmitter] skip: OPENLINEAGE_URL is null/blank eventType="
                    + eventType + " jobName=" + g.jobName);
            return;
        }
        System.err.println("[LineageEmitter] emit eventType=" + eventType + " url=" + url
                + " jobName=" + g.jobName + " nodes=" + g.nodes.size()
                + " edges=" + g.edges.size());
        try {
            // A null or empty jobType falls back to "eltmaestro"; a whitespace-only jobType is not
            // treated as blank and becomes the namespace as is.
            String datasetNamespace = (g.jobType == null || g.jobType.isEmpty())
                    ? JOB_NAMESPACE : g.jobType.toLowerCase();
            // Deterministic run id derived from (jobName, batchRunNumber).
            UUID runId = UUID.nameUUIDFromBytes(
                    (JOB_NAMESPACE + ":" + g.jobName + ":" + g.batchRunNumber).getBytes());

            List<OpenLineage.InputDataset>  inputs  = buildInputs(g, datasetNamespace);
            List<OpenLineage.OutputDataset> outputs = buildOutputs(g, datasetNamespace);

            // Job-level documentation facet describing the transforming steps.
            OpenLineage.JobBuilder jobBuilder = OL.newJobBuilder()
                    .namespace(JOB_NAMESPACE)
                    .name(g.jobName);
            // The documentation facet is attached only when at least one node has a transform;
            // buildJobFacets returns null otherwise.
            OpenLineage.JobFacets jobFacets = buildJobFacets(g);
            if (jobFacets != null) {
                jobBuilder.facets(jobFacets);
            }

            OpenLineage.RunEvent event = OL.newRunEventBuilder()
                    .eventType(eventType)
                    .eventTime(ZonedDateTime.now(ZoneOffset.UTC))
                    .run(OL.newRunBuilder().runId(runId).build())
                    .job(jobBuilder.build())
                    .inputs(inputs)
                    .outputs(outputs)
                    .build();

            send(event, url);
            System.err.println("[LineageEmitter] OK eventType=" + eventType
                    + " inputs=" + inputs.size() + " outputs=" + outputs.size());
        } catch (Throwable t) {
            System.err.println("[LineageEmitter] FAIL eventType=" + eventType
                    + " jobName=" + g.jobName + " exc=" + t.getClass().getSimpleName()
                    + ": " + t.getMessage());
            t.printStackTrace(System.err);
        }
    }

    /**
     * Builds a JobFacets block describing the pipeline. Every step with a
     * {@link LineageNode#transform} contributes one line; steps without a transform are omitted.
     * Returns null when no step has a transform.
     */
    static OpenLineage.JobFacets buildJobFacets(LineageGraph g) {
        // "<stepName>: <transform>" for every step transform, one step per line.
        StringBuilder sb = new StringBuilder();
        for (LineageNode n : g.nodes) {
            if (n.transform == null) continue;
            if (sb.length() > 0) sb.append("\n");
            // Falls back to the transform type as the label when the step has no name.
            sb.append(n.stepName != null && !n.stepName.isEmpty() ? n.stepName : n.transform.type)
              .append(": ").append(describeTransform(n.transform));
        }
        // Null tells emit to leave the job without facets rather than send an empty description.
        if (sb.length() == 0) return null;
        return OL.newJobFacetsBuilder()
                .documentation(OL.newDocumentationJobFacetBuilder()
                        .description(sb.toString())
                        .build())
                .build();
    }

    /**
     * One InputDataset per non-sink node without incoming edges, in the given namespace.
     */
    static List<OpenLineage.InputDataset> buildInputs(LineageGraph g, String namespace) {
        List<OpenLineage.InputDataset> out = new ArrayList<>();
        for (LineageNode n : g.nodes) {
            if (n.isSink) continue;
            List<LineageEdge> incoming = g.incomingEdges(n.stepID);
            // Only nodes with no incoming edges count as inputs; intermediate steps are reached
            // through column lineage instead.
            if (!incoming.isEmpty()) continue;          // not a leaf source
            String qname = qualifiedNameOrNull(n);
            // Nodes whose qualified name is missing or only dots are dropped, as in buildOutputs.
            if (qname == null) continue;
            OpenLineage.InputDatasetBuilder b = OL.newInputDatasetBuilder()
                    .namespace(namespace)
                    .name(qname);
            OpenLineage.SchemaDatasetFacet schema = buildSchema(n);
            if (schema != null) {
                b.facets(OL.newDatasetFacetsBuilder().schema(schema).build());
            }
            out.add(b.build());
        }
        return out;
    }

    /**
     * One OutputDataset per sink node carrying the column-level {@code columnLineage} facet, in
     * the given namespace.
     */
    static List<OpenLineage.OutputDataset> buildOutputs(LineageGraph g, String namespace) {
        List<OpenLineage.OutputDataset> out = new ArrayList<>();
        for (LineageNode sink : g.nodes) {
            if (!sink.isSink) continue;
            String qname = qualifiedNameOrNull(sink);
            if (qname == null) continue;
            OpenLineage.DatasetFacetsBuilder fb = OL.newDatasetFacetsBuilder()
                    .columnLineage(buildColumnLineage(g, sink, namespace));
            OpenLineage.SchemaDatasetFacet schema = buildSchema(sink);
            if (schema != null) {
                fb.schema(schema);
            }
            OpenLineage.DatasetFacets facets = fb.build();
            out.add(OL.newOutputDatasetBuilder()
                    .namespace(namespace)
                    .name(qname)
                    .facets(facets)
                    .build());
        }
        return out;
    }

    static OpenLineage.SchemaDatasetFacet buildSchema(LineageNode n) {
        // No outputColumns means no schema facet, not an empty one.
        if (n == null || n.outputColumns.isEmpty()) return null;
        List<OpenLineage.SchemaDatasetFacetFields> fields = new ArrayList<>();
        for (LineageColumn col : n.outputColumns) {
            fields.add(OL.newSchemaDatasetFacetFieldsBuilder()
                    .name(col.name)
                    .type(col.dataType == null ? "" : col.dataType)
                    .build());
        }
        return OL.newSchemaDatasetFacetBuilder().fields(fields).build();
    }

    /**
     * Builds a ColumnLineageDatasetFacet for the sink. For each output column of the sink, walks
     * back through incoming edges and the per-column derivation chain collecting InputFields and
     * a TransformationType derived from the producing step's analyzer.
     */
    static OpenLineage.ColumnLineageDatasetFacet buildColumnLineage(LineageGraph g,
                                                                    LineageNode sink,
                                                                    String namespace) {
        OpenLineage.ColumnLineageDatasetFacetFieldsBuilder fb =
                OL.newColumnLineageDatasetFacetFieldsBuilder();
        for (LineageColumn col : sink.outputColumns) {
            // A fresh Trace per column, so one column's transform type or sources never leak into
            // the next.
            Trace ctx = new Trace();
            traceSources(g, sink.stepID, col.name, namespace, ctx, /*isStart=*/true);
            // Columns with no traced source are omitted from the facet rather than listed with
            // empty inputs.
            if (ctx.sources.isEmpty()) continue;
            fb.put(col.name, OL.newColumnLineageDatasetFacetFieldsAdditionalBuilder()
                    .inputFields(ctx.sources)
                    .transformationType(ctx.transformType)
                    .transformationDescription(ctx.transformDescription)
                    .build());
        }
        return OL.newColumnLineageDatasetFacetBuilder().fields(fb.build()).build();
    }

    /** Mutable accumulator for a per-column trace. */
    static final class Trace {
        final List<OpenLineage.InputField> sources = new ArrayList<>();
        /**
         * Defaults used when the walk reaches sources only through edge linkers and no derivation
         * rule matches.
         */
        String transformType = "IDENTITY";
        String transformDescription = "design-time linker";
        boolean transformSet = false;
    }

    /**
     * Walks back from {@code (nodeID, columnName)}, adding InputFields to {@code ctx.sources} and
     * capturing the first matching derivation's transformation type/description. Any node other
     * than the start node that has a usable qualified name becomes an InputField and ends the
     * walk on that branch. Otherwise a matching derivation rule of the node's transform is
     * followed, falling back to the column linkers of its incoming edges.
     */
    static void traceSources(LineageGraph g, int nodeID, String columnName, String namespace,
                             Trace ctx, boolean isStart) {
        LineageNode node = g.nodeForStepID(nodeID);
        if (node == null) return;

        // Leaf/source frame: emit InputField and stop walking.
        if (!isStart) {
            String qname = qualifiedNameOrNull(node);
            if (qname != null) {
                ctx.sources.add(OL.newInputFieldBuilder()
                        .namespace(namespace).name(qname).field(columnName).build());
                return;
            }
        }

        List<LineageEdge> incoming = g.incomingEdges(nodeID);
        // A node with no name and no incoming edges ends the branch without adding a source.
        if (incoming.isEmpty()) return;

        // This node's transform has a per-column derivation rule for this output column.
        if (node.transform != null && !node.transform.derivations.isEmpty()) {
            boolean matched = false;
            for (LineageColumnDerivation d : node.transform.derivations) {
                // Several derivations may match one column, e.g. a column built from two inputs;
                // every match is followed, each contributing its own sources.
                if (!columnName.equals(d.outputColumn)) continue;
                matched = true;
                // The first matching derivation sets the transform type and description.
                if (!ctx.transformSet) {
                    ctx.transformType = olTransformType(node.transform.type);
                    ctx.transformDescription = d.expression != null && !d.expression.isEmpty()
                            ? d.expression
                            : describeTransform(node.transform);
                    ctx.transformSet = true;
                }
                // A negative sourceStepID or null sourceColumn records the transform but adds no
                // source along that rule.
                if (d.sourceStepID >= 0 && d.sourceColumn != null) {
                    traceSources(g, d.sourceStepID, d.sourceColumn, namespace, ctx, false);
                }
            }
            // Linkers are ignored once any derivation matched, even if that derivation added no
            // sources.
            if (matched) return;     // derivation-rule handled — don't fall through to linker walk
        }

        // Fallback: follow column-linker chain on incoming edges.
        for (LineageEdge edge : incoming) {
            for (LineageColumnLinker link : edge.linkers) {
                if (!columnName.equals(link.targetColumn)) continue;
                // The walk has no visited set; a cycle among unnamed nodes would recurse until the
                // stack overflows, which emit's catch absorbs.
                traceSources(g, edge.sourceStepID, link.sourceColumn, namespace, ctx, false);
            }
        }
    }

    /** Maps our internal aggregate vocabulary to the closest OpenLineage standard transform type. */
    static String olTransformType(String type) {
        // Any other type, including null, is passed through unchanged.
        if ("AGGREGATE".equals(type)) return "AGGREGATION";
        return type;
    }

    /**
     * One-liner summarising what a transform node does to its inputs: the
     * {@link LineageTransform#subType} (or the type when absent), followed by
     * {@code " ON "} and the {@link LineageTransform#expression} when present.
     */
    static String describeTransform(LineageTransform t) {
        StringBuilder sb = new StringBuilder();
        if (t.subType != null && !t.subType.isEmpty()) sb.append(t.subType);
        else sb.append(t.type);
        if (t.expression != null && !t.expression.isEmpty()) {
            sb.append(" ON ").append(t.expression);
        }
        return sb.toString();
    }

    static String qualifiedNameOrNull(LineageNode n) {
        if (n == null) return null;
        String qname = n.qualifiedName();
        if (qname == null) return null;
        // Reject degenerate empty qualified names so dataset URNs stay valid.
        String stripped = qname.replace(".", "").trim();
        if (stripped.isEmpty()) return null;
        return qname;
    }

    // -------------------------------------------------------------------------
    // Onstage per-record emit
    // -------------------------------------------------------------------------

    /**
     * Emits one RunEvent for a single onstage record, using the step's column metadata ordered by
     * its integer key. Does nothing when {@code columnMap} is null.
     *
     * @param step      the load step (carries {@code jobName} + {@code batchRunNumber} for the run id)
     * @param srcConn   source connection name → OL namespace (may be null/blank → {@code eltmaestro})
     * @param srcCat    source database/catalog part of the qualified name (may be null)
     * @param srcSchema source schema part (may be null)
     * @param srcTable  source table part (may be null)
     * @param tgtNamespace target OL namespace; null/blank → {@code eltmaestro}
     * @param tgtCat    target catalog/database part (may be null)
     * @param tgtSchema target schema part (may be null)
     * @param tgtTable  target table name
     * @param columnMap the step's column metadata keyed by ordinal; defines the dataset columns
     */
    public static void emitOnstageRecord(BaseStep step,
                                         String srcConn, String srcCat, String srcSchema, String srcTable,
                                         String tgtNamespace, String tgtCat, String tgtSchema, String tgtTable,
                                         Map<Integer, Column> columnMap) {
        // An empty map still reaches emitRecord, which then returns because the column list is
        // empty.
        if (columnMap == null) return;
        emitRecord(step, srcConn, srcCat, srcSchema, srcTable,
                tgtNamespace, tgtCat, tgtSchema, tgtTable, orderedColumns(columnMap));
    }

    /**
     * Emits one RUNNING RunEvent for a single lineage record — one source dataset and one output
     * dataset, linked by IDENTITY column-lineage (every column → same-named output column). The
     * {@code Helper.ELTM_TXID} column is skipped. Failures are logged and never thrown.
     */
    public static void emitRecord(BaseStep step,
                                  String srcConn, String srcCat, String srcSchema, String srcTable,
                                  String tgtNamespace, String tgtCat, String tgtSchema, String tgtTable,
                                  Collection<Column> cols) {
        try {
            // Both the step and its job are needed for the run id; an empty column set sends
            // nothing.
            if (step == null || step.job == null || cols == null || cols.isEmpty()) return;
            String url = Helper.getEnvironmentValue("OPENLINEAGE_URL");
            if (url == null || url.trim().isEmpty()) return;

            String srcNs = namespaceForConnection(srcConn);
            String srcName = qualifiedName(srcCat, srcSchema, srcTable);
            String tgtName = qualifiedName(tgtCat, tgtSchema, tgtTable);
            // A side whose catalog, schema and table are all blank yields no event.
            if (srcName == null || tgtName == null) return;

            UUID runId = UUID.nameUUIDFromBytes(
                    (JOB_NAMESPACE + ":" + step.job.jobName + ":" + step.job.batchRunNumber).getBytes());

            OpenLineage.InputDatasetBuilder ib = OL.newInputDatasetBuilder()
                    .namespace(srcNs).name(srcName);
            OpenLineage.SchemaDatasetFacet srcSchemaFacet = buildSchemaFromColumns(cols);
            if (srcSchemaFacet != null) ib.facets(OL.newDatasetFacetsBuilder().schema(srcSchemaFacet).build());

            OpenLineage.DatasetFacetsBuilder ofb = OL.newDatasetFacetsBuilder();
            OpenLineage.ColumnLineageDatasetFacet cl = buildIdentityColumnLineage(srcNs, srcName, cols);
            if (cl != null) ofb.columnLineage(cl);
            OpenLineage.SchemaDatasetFacet tgtSchemaFacet = buildSchemaFromColumns(cols);
            if (tgtSchemaFacet != null) ofb.schema(tgtSchemaFacet);

            // The target namespace is trimmed; the source namespace comes from
            // namespaceForConnection with the same fallback.
            String tgtNs = (tgtNamespace == null || tgtNamespace.trim().isEmpty())
                    ? JOB_NAMESPACE : tgtNamespace.trim();

            OpenLineage.RunEvent event = OL.newRunEventBuilder()
                    .eventType(OpenLineage.RunEvent.EventType.RUNNING)
                    .eventTime(ZonedDateTime.now(ZoneOffset.UTC))
                    .run(OL.newRunBuilder().runId(runId).build())
                    .job(OL.newJobBuilder().namespace(JOB_NAMESPACE).name(step.job.jobName).build())
                    .inputs(Collections.singletonList(ib.build()))
                    .outputs(Collections.singletonList(OL.newOutputDatasetBuilder()
                            .namespace(tgtNs).name(tgtName).facets(ofb.build()).build()))
                    .build();

            send(event, url);
            System.err.println("[LineageEmitter] OK record " + srcNs + "/" + srcName + " -> "
                    + tgtNs + "/" + tgtName + " cols=" + cols.size());
        } catch (Throwable t) {
            // Unlike emit, no stack trace is printed here, keeping per-record failures to one
            // line.
            System.err.println("[LineageEmitter] FAIL record exc=" + t.getClass().getSimpleName()
                    + ": " + t.getMessage());
        }
    }

    /** Deterministic per-column order for a Map keyed by ordinal. */
    static List<Column> orderedColumns(Map<Integer, Column> cols) {
        List<Column> out = new ArrayList<>();
        if (cols == null) return out;
        List<Integer> keys = new ArrayList<>(cols.keySet());
        // Sorting keys makes order independent of the map type, e.g. keys {3,1,2} give columns
        // 1,2,3; null values are dropped.
        Collections.sort(keys);
        for (Integer k : keys) {
            Column c = cols.get(k);
            if (c != null) out.add(c);
        }
        return out;
    }

    /**
     * Resolves a sink step's target identity as {@code [catalog, schema, table]} (each nullable).
     * For a {@code JdbcTargetHdfs} the table is its object path with leading slashes removed and
     * the remaining slashes replaced by dots. Other steps are read via their public
     * {@code catalog}, {@code schema} and {@code table} fields, if present.
     */
    public static String[] resolveSinkIdentity(BaseStep sink) {
        if (sink == null) return new String[] { null, null, null };
        if (sink instanceof JdbcTargetHdfs) {
            JdbcTargetHdfs s = (JdbcTargetHdfs) sink;
            String p = (s.objectPath == null ? "" : s.objectPath);
            // E.g. "//data/raw/orders" becomes "data.raw.orders"; a null path gives "", which
            // qualifiedName then treats as missing.
            return new String[] { null, null, p.replaceAll("^/+", "").replace("/", ".") };
        }
        return new String[] { stringField(sink, "catalog"), stringField(sink, "schema"), stringField(sink, "table") };
    }

    /**
     * Reads a public field reflectively; a missing field, access failure or anything else returns
     * null.
     */
    static String stringField(Object o, String name) {
        try {
            Object v = o.getClass().getField(name).get(o);
            return v == null ? null : v.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- shared send + identity helpers ----

    private static void send(OpenLineage.RunEvent event, String url) throws Exception {
        HttpConfig httpCfg = new HttpConfig();
        httpCfg.setUrl(URI.create(url.trim()));
        // A new client per event, closed after the emit, so no connection is kept between calls.
        try (OpenLineageClient client = OpenLineageClient.builder()
                .transport(new HttpTransport(httpCfg))
                .build()) {
            client.emit(event);
        }
    }

    /** Resolves the source OL namespace from the connection name. */
    static String namespaceForConnection(String connName) {
        return (connName == null || connName.trim().isEmpty()) ? JOB_NAMESPACE : connName.trim();
    }

    /** Dot-joins the non-blank source parts (catalog.schema.table); null if nothing usable. */
    static String qualifiedName(String cat, String schema, String table) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{cat, schema, table}) {
            // Blank parts are skipped rather than joined, e.g. (null, "s", "t") gives "s.t", not
            // ".s.t".
            if (part == null || part.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(".");
            sb.append(part.trim());
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** Builds an OpenLineage SchemaDatasetFacet from explicit engine-internal column metadata. */
    static OpenLineage.SchemaDatasetFacet buildSchemaFromColumns(Collection<Column> cols) {
        if (cols == null || cols.isEmpty()) return null;
        List<OpenLineage.SchemaDatasetFacetFields> fields = new ArrayList<>();
        for (Column c : cols) {
            if (c == null || c.columnName == null) continue;
            // The ELTM_TXID column is left out of the schema, matching buildIdentityColumnLineage,
            // compared case-insensitively.
            if (Helper.ELTM_TXID.equalsIgnoreCase(c.columnName)) continue;   // skip engine TXID column
            // A null or "NULL" data type is sent as an empty string.
            String t = (c.dataType == null || "NULL".equalsIgnoreCase(c.dataType)) ? "" : c.dataType;
            fields.add(OL.newSchemaDatasetFacetFieldsBuilder().name(c.columnName).type(t).build());
        }
        if (fields.isEmpty()) return null;
        return OL.newSchemaDatasetFacetBuilder().fields(fields).build();
    }

    /** Builds an IDENTITY ColumnLineageDatasetFacet: each selected column → same-named source. */
    static OpenLineage.ColumnLineageDatasetFacet buildIdentityColumnLineage(String srcNs, String srcName,
                                                                            Collection<Column> cols) {
        OpenLineage.ColumnLineageDatasetFacetFieldsBuilder fb =
                OL.newColumnLineageDatasetFacetFieldsBuilder();
        boolean any = false;
        for (Column c : cols) {
            if (c == null || c.columnName == null) continue;
            if (Helper.ELTM_TXID.equalsIgnoreCase(c.columnName)) continue;
            List<OpenLineage.InputField> in = new ArrayList<>();
            in.add(OL.newInputFieldBuilder().namespace(srcNs).name(srcName).field(c.columnName).build());
            fb.put(c.columnName, OL.newColumnLineageDatasetFacetFieldsAdditionalBuilder()
                    .inputFields(in).transformationType("IDENTITY").transformationDescription("table load").build());
            any = true;
        }
        // Null when every column was skipped, so emitRecord leaves out the facet instead of
        // sending an empty one.
        if (!any) return null;
        return OL.newColumnLineageDatasetFacetBuilder().fields(fb.build()).build();
    }
}
