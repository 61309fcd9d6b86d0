/*
 * Parses the definitions XML in a single pass over the root's child elements. This fills typed
 * lists and two lookup maps, one by key and one by identifier. Each definition's key is its tag
 * plus its name, or its owner's key plus its own name, and its identifier comes from a counter
 * that rises in document order. Named references are resolved through find against the definitions
 * read so far, so order in the file matters. The nested Reference, with the LOADING thread-local,
 * lets saved state name definitions by key and be rebound to this instance when it is read.
 */
package com.hp.asi.core.impl.repository;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The definitions no call creates, read from the definitions file at start: entity types,
 * queries, configuration types and job types, each with its parameters or steps. A super type,
 * a referenced entity type or a job's configuration type is named and must be defined earlier
 * in the file. Identifiers are numbered in file order.
 */
class RepositoryDefinitions {

    /**
     * The definitions stored objects are resolved against while the saved state is read.
     */
    static final ThreadLocal<RepositoryDefinitions> LOADING = new ThreadLocal<RepositoryDefinitions>();

    /**
     * Each list keeps file order, which the factory's getAll methods return and its name lookups
     * scan, so the first definition with a given name wins.
     */
    final List<RepositoryEntityTypeImpl> entityTypes = new ArrayList<RepositoryEntityTypeImpl>();
    final List<RepositoryQueryImpl> queries = new ArrayList<RepositoryQueryImpl>();
    final List<RepositoryConfigurationTypeImpl> configurationTypes = new ArrayList<RepositoryConfigurationTypeImpl>();
    final List<RepositoryJobTypeImpl> jobTypes = new ArrayList<RepositoryJobTypeImpl>();
    /**
     * Keys look like "entityType:Host" for a type and "entityType:Host/ip" for its parameter, so
     * equal names under different tags or owners don't collide; a repeated key overwrites the
     * earlier map entry while both stay in the lists.
     */
    private final Map<String, RepositoryDefinitionImpl> byKey = new HashMap<String, RepositoryDefinitionImpl>();
    /**
     * Identifiers are built from the implementation class and the running counter; get resolves
     * them here.
     */
    private final Map<String, RepositoryDefinitionImpl> byId = new HashMap<String, RepositoryDefinitionImpl>();
    /**
     * One counter for every kind of definition; pre-incremented, so the first identifier is built
     * from 1.
     */
    private int lastId;

    RepositoryDefinitions(File file) throws Exception {
        // Uses a default DocumentBuilderFactory; a missing or malformed file throws, and the
        // factory constructor turns that into PersistenceNotInitializedException.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        // Every direct child is visited in order; tags other than the four handled below are
        // skipped without error.
        for (Element element : children(root, null)) {
            String name = element.getAttribute("name");
            String tag = element.getTagName();
            if (tag.equals("entityType")) {
                RepositoryEntityTypeImpl type = add(new RepositoryEntityTypeImpl(
                        newId(RepositoryEntityTypeImpl.class), tag + ":" + name, name), element);
                // parseBoolean is true only for "true", ignoring case, so an absent attribute
                // means not abstract.
                type.abstractType = Boolean.parseBoolean(element.getAttribute("abstract"));
                // An absent superType reads as empty, which find turns into null; a name not yet
                // defined throws IllegalArgumentException, so a super type must come before its
                // subtypes.
                type.superType = find(entityTypes, element.getAttribute("superType"));
                for (Element p : children(element, "parameter")) {
                    // Only parameters declared under this element are recorded as own parameters,
                    // each keyed below the type's key.
                    type.ownParameters.add(parameter(new RepositoryEntityTypeParameterImpl(
                            newId(RepositoryEntityTypeParameterImpl.class), type.key + "/" + p.getAttribute("name"),
                            p.getAttribute("name"), type), p));
                }
                // The type is appended only after its parameters are read, so a parameter whose
                // entityType names its own type fails in find.
                entityTypes.add(type);
            } else if (tag.equals("query")) {
                RepositoryQueryImpl query = add(new RepositoryQueryImpl(
                        newId(RepositoryQueryImpl.class), tag + ":" + name, name), element);
                query.queryClass = element.getAttribute("class");
                // Must name an entity type defined earlier in the file; an absent attribute leaves
                // it null.
                query.entityType = find(entityTypes, element.getAttribute("entityType"));
                for (Element p : children(element, "parameter")) {
                    query.parameters.add(parameter(new RepositoryQueryParameterImpl(
                            newId(RepositoryQueryParameterImpl.class), query.key + "/" + p.getAttribute("name"),
                            p.getAttribute("name"), query), p));
                }
                queries.add(query);
            } else if (tag.equals("configurationType")) {
                RepositoryConfigurationTypeImpl type = add(new RepositoryConfigurationTypeImpl(
                        newId(RepositoryConfigurationTypeImpl.class), tag + ":" + name, name), element);
                type.abstractType = Boolean.parseBoolean(element.getAttribute("abstract"));
                type.superType = find(configurationTypes, element.getAttribute("superType"));
                // Registering on the super type keeps getSubTypes in file order; only direct
                // subtypes are listed there.
                if (type.superType != null) {
                    type.superType.subTypes.add(type);
                }
                for (Element p : children(element, "parameter")) {
                    type.ownParameters.add(parameter(new RepositoryConfigurationTypeParameterImpl(
                            newId(RepositoryConfigurationTypeParameterImpl.class), type.key + "/" + p.getAttribute("name"),
                            p.getAttribute("name"), type), p));
                }
                configurationTypes.add(type);
            } else if (tag.equals("jobType")) {
                RepositoryJobTypeImpl type = add(new RepositoryJobTypeImpl(
                        newId(RepositoryJobTypeImpl.class), tag + ":" + name, name), element);
                // Must name a configuration type defined earlier; an absent attribute leaves it
                // null.
                type.configurationType = find(configurationTypes, element.getAttribute("configurationType"));
                // text keeps null for an absent attribute, unlike getAttribute's empty string, so
                // "not given" stays distinguishable.
                type.cancelWorkflowFactoryName = text(element, "cancelWorkflowFactory");
                type.cancelWorkflowName = text(element, "cancelWorkflow");
                for (Element s : children(element, "step")) {
                    RepositoryJobTypeStepImpl step = add(new RepositoryJobTypeStepImpl(
                            newId(RepositoryJobTypeStepImpl.class), type.key + "/" + s.getAttribute("name"),
                            s.getAttribute("name"), type), s);
                    // Read with getAttribute, so an absent factory is an empty string, while the
                    // workflow name read via text is null when absent.
                    step.workflowFactory = s.getAttribute("workflowFactory");
                    step.workflowName = text(s, "workflow");
                    step.userIntervention = Boolean.parseBoolean(s.getAttribute("userIntervention"));
                    step.optional = Boolean.parseBoolean(s.getAttribute("optional"));
                    // Numbers count from 1 within the job type in file order: the third step
                    // element gets 3.
                    step.sequenceNumber = type.steps.size() + 1;
                    type.steps.add(step);
                }
                jobTypes.add(type);
            }
        }
    }

    private String newId(Class<?> implClass) {
        // Example: the first call for any kind builds from 1, and the next call, whatever its
        // kind, builds from 2.
        return RepositoryObjectImpl.id(implClass, ++lastId);
    }

    private <D extends RepositoryDefinitionImpl> D add(D definition, Element element) {
        // An absent description is stored as an empty string, not null.
        definition.description = element.getAttribute("description");
        // Registers in both maps; a later duplicate key or identifier overwrites the earlier
        // entry.
        byKey.put(definition.key, definition);
        byId.put(definition.getId(), definition);
        return definition;
    }

    /**
     * The definition of the given kind with the identifier, or null.
     */
    <D> D get(Class<D> kind, String id) {
        RepositoryDefinitionImpl definition = byId.get(id);
        // A definition of another kind under that identifier gives null instead of a
        // ClassCastException; the factory passes the Impl classes as kind.
        return kind.isInstance(definition) ? kind.cast(definition) : null;
    }

    private <P extends RepositoryTypeParameterImpl<?>> P parameter(P parameter, Element element) {
        // Shared by entity, query and configuration parameters, which all carry the same
        // attributes; registering makes the parameter reachable by key and identifier.
        add(parameter, element);
        parameter.entityType = find(entityTypes, element.getAttribute("entityType"));
        parameter.encrypted = Boolean.parseBoolean(element.getAttribute("encrypted"));
        // userInput defaults to true: only the exact text "false" turns it off, unlike the other
        // flags, which default to false.
        parameter.userInput = !"false".equals(element.getAttribute("userInput"));
        parameter.optional = Boolean.parseBoolean(element.getAttribute("optional"));
        // Default minimum is 0 for optional and 1 otherwise; min overrides it, so optional="true"
        // min="2" gives 2. Without max, maxQuantity keeps its initial value.
        parameter.minQuantity = parameter.optional ? 0 : 1;
        if (element.hasAttribute("min")) {
            // Integer.parseInt throws NumberFormatException on non-numeric min or max text, which
            // aborts reading the whole file.
            parameter.minQuantity = Integer.parseInt(element.getAttribute("min"));
        }
        if (element.hasAttribute("max")) {
            parameter.maxQuantity = Integer.parseInt(element.getAttribute("max"));
        }
        return parameter;
    }

    /**
     * The named definition, or null when the name is empty.
     */
    private static <D extends RepositoryDefinitionImpl> D find(List<D> definitions, String name) {
        // Names compare with exact equals, and the first match in list order wins.
        if (name.length() == 0) {
            return null;
        }
        for (D definition : definitions) {
            if (definition.name.equals(name)) {
                return definition;
            }
        }
        // The message is built by InternationalHelper with the unknown name as its argument.
        throw new IllegalArgumentException(InternationalHelper.getInternationString(
                InternationalStringConstants.RepositoryDefinitions_UnknownNameError, name));
    }

    /**
     * The attribute's value, or null when it is absent.
     */
    private static String text(Element element, String attribute) {
        return element.hasAttribute(attribute) ? element.getAttribute(attribute) : null;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only direct children are returned, skipping text and comment nodes; a null tag
            // accepts every element.
            if (node instanceof Element && (tag == null || tag.equals(node.getNodeName()))) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    /**
     * Stands in for a definition in the saved state and is replaced by the definition of the
     * same key when the state is read.
     */
    static class Reference implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String key;

        Reference(String key) {
            this.key = key;
        }

        /**
         * Called during deserialization; LOADING must hold the definitions on the thread reading
         * the state. A key no longer in the definitions file makes the saved state fail with
         * InvalidObjectException.
         */
        Object readResolve() throws ObjectStreamException {
            RepositoryDefinitionImpl definition = LOADING.get().byKey.get(key);
            if (definition == null) {
                throw new InvalidObjectException(InternationalHelper.getInternationString(
                        InternationalStringConstants.RepositoryDefinitions_UnknownNameError, key));
            }
            // Returning the live definition makes every reference in the loaded state point at the
            // one instance read at start.
            return definition;
        }
    }
}
