/*
 * Compiles a line-based script into a tree of Ops nodes and runs it against objects held in a
 * shared slot array, calling members by reflection. The constructor parses every line once through
 * recCompile, which links nodes into next-chains, nests block bodies as child chains up to a
 * matching $end, and collects $sub blocks in subs for $do to call by index. execute puts the
 * handler in slot 0 and walks the tree from ROOT; nodes read and write ctxt, so slot numbers in
 * the script are the only way values pass between lines. Reflective members are resolved on first
 * run and cached in the node, so a node must keep seeing the same class.
 */
package net.valrofen;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.britenix.util.MathUtil;

public class PScript {

    /**
     * Picks each slot index written as [n] after a member or control name; every match becomes one
     * entry of a node's p array, in order.
     */
    static final Pattern PARAMS = Pattern.compile("\\[([0-9]+)\\]");
    /**
     * Literal values: a whole-line digit run becomes an Integer and digits.digits a Float;
     * anything else, including a sign or exponent such as -5 or 1e3, stays a String.
     */
    static final Pattern INT = Pattern.compile("^[0-9]+$");
    static final Pattern FLOAT = Pattern.compile("^[0-9]+\\.[0-9]+$");
    /**
     * Shared slot table that all nodes read and write; execute puts the handler in slot 0, and any
     * [n] or assignment index in a script must be below 25.
     */
    public Object[] ctxt = new Object[25];
    /**
     * Compiled $sub nodes in the order their compilation finishes; $do N indexes this list, and
     * because a $sub's body is compiled before the $sub itself is added, a $sub nested inside
     * another gets the lower index.
     */
    public List<Ops> subs = new ArrayList<Ops>();
    Ops root;

    /**
     * Compiles the whole script up front, so an unknown $ instruction or a non-numeric index
     * throws here rather than during execute.
     */
    public PScript(String content) {
        String[] lines = content.split("\n");
        root = new ROOT();
        recCompile(lines, root);
    }

    /**
     * Runs the compiled tree once; slots other than 0 keep whatever earlier runs left in them
     * unless reset is called first.
     */
    public void execute(Object handler) {
        ctxt[0] = handler;
        root.doit();
    }
    /**
     * Turns each line into at most one node and links them in order as parent's child chain; lines
     * matching none of the forms below, such as blank lines, add nothing. Lines are read from
     * their first character, so indentation breaks the bracket parsing.
     */
    private void recCompile(String[] lines, Ops parent) {

        Ops lastNode = null;
        int acc;
        String line;
        int assign;
        for (int i = 0, pos; i < lines.length; i++) {

            pos = 0;
            acc = -1;
            assign = -1;
            line = lines[i];
            // A leading [n]< sends the line's result to slot n: for "[1]<[0].getFoo[2][3]" pos is
            // 3 and substring(1, 2) gives 1, leaving "[0].getFoo[2][3]".
            pos = line.indexOf("<");
            if (pos != -1) {
                assign = Integer.parseInt(line.substring(1, pos - 1));
                line = line.substring(pos + 1, line.length());
            }

            // The two-character markers after the target's closing bracket pick the node kind: #
            // reads a field, * writes one, ! calls a constructor and . calls a method. When
            // several appear, the if chain below prefers # then * then ! and then .
            int facc = line.indexOf("]#");
            int sacc = line.indexOf("]*");
            int macc = line.indexOf("].");
            int cacc = line.indexOf("]!");
            pos = MathUtil.getMaxInt(cacc, facc, macc, sacc);

            Ops node = null;
            if (pos != -1) {
                ArrayList<String> params = new ArrayList<String>();
                // Text between the first character and the marker is the target: a digit run is a
                // slot index, anything else a class name for static access, marked by acc -2.
                String obj = line.substring(1, pos);
                if (INT.matcher(obj).find()) {
                    acc = Integer.parseInt(obj);
                } else {
                    acc = -2;
                }
                // Continuing the example, "getFoo[2][3]" gives ref getFoo and params 2 and 3, so
                // the node calls ctxt[0].getFoo(ctxt[2], ctxt[3]) and stores the result in slot 1.
                line = line.substring(pos + 2, line.length());
                String ref = parseParams(line, params);
                if (facc != -1) {
                    node = new FieldAccess(ref);
                } else if (sacc != -1) {
                    node = new FieldSet(ref);
                } else if (cacc != -1) {
                    // For constructors the name before the parenthesis is compared with the
                    // constructor's class name, and the text inside becomes paramN; the ref is
                    // taken to end with the closing parenthesis.
                    pos = ref.indexOf("(");
                    if (pos != -1) {
                        String r = ref.substring(0, pos);
                        node = new CREATE(r);
                        node.paramN = ref.substring(pos + 1, ref.length() - 1);
                    } else {
                        node = new CREATE(ref);
                    }
                } else {
                    // "sum(int,int)[2][3]" gives name sum and paramN "int,int"; array types must
                    // be written with braces, such as char{}, because a bracket would start the
                    // slot list.
                    pos = ref.indexOf("(");
                    if (pos != -1) {
                        String r = ref.substring(0, pos);
                        node = new MethAccess(r);
                        node.paramN = ref.substring(pos + 1, ref.length() - 1);
                    } else {
                        node = new MethAccess(ref);
                    }
                }
                node.setCtx(params, acc, assign);
                // For static access the class name is kept in statix for Class.forName at first
                // run.
                if (acc == -2) {
                    node.statix = obj;
                }
            } else if (line.startsWith("$")) {
                ArrayList<String> params = new ArrayList<String>();
                String ctrl = parseParams(line, params);
                node = getCtrlNode(ctrl);
                node.setCtx(params, acc, assign);
                // Finds the $end closing this block by counting nested openers: any line
                // containing $if, $count or $sub raises the depth and each $end lowers it, the
                // closer being the $end that takes it to -1. Lines strictly between become the
                // body, compiled with this node as parent, and i jumps to the $end. The $end line
                // must match exactly, with no spaces or carriage return, and without a match the
                // body is not compiled.
                int c = 0;
                if (node.bloc) {
                    for (int k = i + 1; k < lines.length; k++) {
                        if (lines[k].equals("$end")) {
                            c--;
                            if (c == -1) {
                                pos = k - i;
                                String[] scope = new String[pos - 1];
                                System.arraycopy(lines, i + 1, scope, 0, scope.length);
                                recCompile(scope, node);
                                i += pos;
                                break;
                            }
                        } else if (lines[k].contains("$if") || lines[k].contains("$count") || lines[k].contains("$sub")) {
                            c++;
                        }
                    }
                }
            } else if (assign != -1) {
                // With no target or control, an assigned line is a literal: "[2]<10" stores
                // Integer 10, "[2]<0.5" Float 0.5, and "[2]<abc" the String abc.
                if (INT.matcher(line).find()) {
                    node = new SET(Integer.parseInt(line.toString()));
                } else if (FLOAT.matcher(line).find()) {
                    node = new SET(Float.parseFloat(line.toString()));
                } else {
                    node = new SET(line);
                }
                node.ass = assign;
            }
            if (node != null) {
                // $sub nodes stay out of the chain so they run only through $do; every other node
                // is appended after the previous one or, if first, becomes parent's child.
                if (node.sub) {
                    subs.add(node);
                } else {
                    if (lastNode != null) {
                        lastNode.next = node;
                    } else {
                        parent.child = node;
                    }
                    lastNode = node;
                }
            }
        }
    }

    /**
     * Maps an instruction name to a fresh node; $do takes its sub index after a single space, as
     * in "$do 0", and any other name throws.
     */
    private Ops getCtrlNode(String ctrl) {
        Ops ops;
        if (ctrl.equals("$count")) {
            ops = new COUNT();
        } else if (ctrl.equals("$iflt")) {
            ops = new IFLT();
        } else if (ctrl.equals("$ifeq")) {
            ops = new IFEQ();
        } else if (ctrl.equals("$ifne")) {
            ops = new IFNE();
        } else if (ctrl.equals("$add")) {
            ops = new ADD();
        } else if (ctrl.equals("$mul")) {
            ops = new MUL();
        } else if (ctrl.equals("$short")) {
            ops = new SHORT();
        } else if (ctrl.equals("$int")) {
            ops = new INT();
        } else if (ctrl.equals("$long")) {
            ops = new LONG();
        } else if (ctrl.equals("$float")) {
            ops = new FLOAT();
        } else if (ctrl.equals("$mod")) {
            ops = new MOD();
        } else if (ctrl.equals("$sub")) {
            ops = new SUB();
        } else if (ctrl.startsWith("$do ")) {
            int i = Integer.parseInt(ctrl.substring(4, ctrl.length()));
            ops = new DO(i);
        } else {
            throw new RuntimeException("Invalid instruction " + ctrl);
        }
        return ops;
    }

    /**
     * Returns the text before the first [ and appends every [n] index found after it to params;
     * with no [ the whole line is returned and params stays empty.
     */
    private String parseParams(String line, ArrayList<String> params) {
        int idx = line.indexOf("[");
        String ref;
        if (idx != -1) {
            ref = line.substring(0, idx);
            String s = line.substring(idx, line.length());
            Matcher matcher = PARAMS.matcher(s);
            while (matcher.find()) {
                String id = matcher.group(1);
                params.add(id);
            }
        } else {
            ref = line;
        }
        return ref;
    }

    /**
     * Clears every slot, including the handler in slot 0, which execute sets again.
     */
    public void reset() {
        for (int i = 0; i < ctxt.length; i++) {
            ctxt[i] = null;
        }
    }

    /**
     * Creates an object through a constructor and stores it in slot ass if set. With a slot target
     * the constructor is searched on the class of the object in that slot; with a class name that
     * name itself is matched against constructor names.
     */
    public final class CREATE extends Access {

        Constructor constructor;

        public CREATE(String ref) {
            super(ref);
        }

        @Override
        public void doit() {
            // Looked up only on first run and cached, so later runs ignore a change in the
            // target's class.
            if (constructor == null) {
                if (acc == -2) {
                    try {
                        memberName = statix;
                        constructor = recSeekMethod(memberName, Class.forName(statix), paramN);
                    } catch (Exception e) {
                        throw new RuntimeException("Cannot find class " + statix, e);
                    }
                } else {
                    constructor = recSeekMethod(memberName, ctxt[acc].getClass(), paramN);
                }
                if (constructor == null) {
                    throw new RuntimeException("Cannot find constructor " + memberName + " in object");
                }
            }

            // Arguments are the slot values named by p, in order; their runtime types must fit the
            // chosen constructor.
            Object[] arg = new Object[p.length];
            for (int i = 0; i < arg.length; i++) {
                arg[i] = ctxt[p[i]];
            }

            try {
                final Object r;
                if (acc == -2) {
                    r = constructor.newInstance(arg);
                } else {
                    r = constructor.newInstance(arg);
                }
                if (ass != -1) {
                    ctxt[ass] = r;
                }
            } catch (Exception e) {
                throw new RuntimeException("Cannot create new instance " + memberName, e);
            }

            super.doit();
        }

        /**
         * Scans declared constructors of c whose getName equals ref, then continues in
         * superclasses. With pName null the first name match wins; otherwise the constructor's
         * toString parameter list, with [ and ] turned into { and }, must equal pName exactly,
         * e.g. "int,java.lang.String" with no spaces.
         */
        public Constructor recSeekMethod(String ref, Class c, String pName) {
            Constructor[] fs = c.getDeclaredConstructors();
            for (int i = 0; i < fs.length; i++) {
                if (fs[i].getName().equals(ref)) {
                    if (pName == null) {
                        return fs[i];
                    }
                    String raw = fs[i].toString().replaceAll("\\[", "{").replaceAll("\\]", "}");
                    int idx = raw.indexOf("(");
                    if (raw.substring(idx + 1, raw.indexOf(")", idx)).equals(pName)) {
                        return fs[i];
                    }
                }
            }
            return (c.getSuperclass() != null && !c.getSuperclass().getName().equals("Object")) ? recSeekMethod(ref, c.getSuperclass(), pName) : null;
        }
    }

    /**
     * Calls a method on the object in slot acc, or a static method when acc is -2, passing slot
     * values as arguments and storing the return value in slot ass when set; a void method stores
     * null.
     */
    public final class MethAccess extends Access {

        Method method;

        public MethAccess(String ref) {
            super(ref);
        }

        @Override
        public void doit() {
            if (method == null) {
                if (acc == -2) {
                    try {
                        method = recSeekMethod(memberName, Class.forName(statix), paramN);
                    } catch (Exception e) {
                        throw new RuntimeException("Cannot find class " + statix, e);
                    }
                } else {
                    method = recSeekMethod(memberName, ctxt[acc].getClass(), paramN);
                }
                if (method == null) {
                    throw new RuntimeException("Cannot find method " + memberName + " in object");
                }
            }

            Object[] arg = new Object[p.length];
            for (int i = 0; i < arg.length; i++) {
                arg[i] = ctxt[p[i]];
            }

            try {
                final Object r;
                if (acc == -2) {
                    r = method.invoke(null, arg);
                } else {
                    r = method.invoke(ctxt[acc], arg);
                }
                if (ass != -1) {
                    ctxt[ass] = r;
                }
            } catch (Exception e) {
                throw new RuntimeException("Cannot call method " + memberName, e);
            }

            super.doit();
        }

        /**
         * Same matching as the constructor search, on declared methods: the first class up the
         * hierarchy with a matching name and, if given, parameter list supplies the method, so a
         * subclass declaration shadows a superclass one.
         */
        public Method recSeekMethod(String ref, Class c, String pName) {
            Method[] fs = c.getDeclaredMethods();
            for (int i = 0; i < fs.length; i++) {
                if (fs[i].getName().equals(ref)) {
                    if (pName == null) {
                        return fs[i];
                    }
                    String raw = fs[i].toString().replaceAll("\\[", "{").replaceAll("\\]", "}");
                    int idx = raw.indexOf("(");
                    if (raw.substring(idx + 1, raw.indexOf(")", idx)).equals(pName)) {
                        return fs[i];
                    }
                }
            }
            return (c.getSuperclass() != null && !c.getSuperclass().getName().equals("Object")) ? recSeekMethod(ref, c.getSuperclass(), pName) : null;
        }
    }

    /**
     * Reads a field of the slot object, or a static field when acc is -2, into slot ass; the
     * lookup runs once and is cached.
     */
    public final class FieldAccess extends Access {

        Field field;

        public FieldAccess(String ref) {
            super(ref);
        }

        @Override
        public void doit() {
            if (field == null) {
                if (acc == -2) {
                    try {
                        field = recSeekField(memberName, Class.forName(statix));
                    } catch (Exception e) {
                        throw new RuntimeException("Cannot find class " + statix, e);
                    }
                } else {
                    field = recSeekField(memberName, ctxt[acc].getClass());
                }
                if (field == null) {
                    throw new RuntimeException("Cannot find field " + memberName + " in object");
                }
            }

            try {
                Object r;
                if (acc == -2) {
                    r = field.get(null);
                } else {
                    r = field.get(ctxt[acc]);
                }
                if (ass != -1) {
                    ctxt[ass] = r;
                }
            } catch (Exception e) {
                throw new RuntimeException("Cannot get field " + memberName, e);
            }
            super.doit();
        }

        /**
         * Returns the first declared field named ref, searching c and then its superclasses; the
         * field type is not checked.
         */
        public Field recSeekField(String ref, Class c) {
            Field[] fs = c.getDeclaredFields();
            Field found;
            for (int i = 0; i < fs.length; i++) {
                if (fs[i].getName().equals(ref)) {
                    found = fs[i];
                    return found;
                }
            }
            found = (c.getSuperclass() != null && !c.getSuperclass().getName().equals("Object")) ? recSeekField(ref, c.getSuperclass()) : null;
            return found;
        }
    }

    /**
     * Writes the value in the first listed slot into the field, e.g. "[0]*score[3]" sets score on
     * the handler to ctxt[3]; at least one [n] is required.
     */
    public final class FieldSet extends Access {

        Field field;

        public FieldSet(String ref) {
            super(ref);
        }

        @Override
        public void doit() {

            if (field == null) {
                if (acc == -2) {
                    try {
                        field = recSeekField(memberName, Class.forName(statix));
                    } catch (Exception e) {
                        throw new RuntimeException("Cannot find class " + statix, e);
                    }
                } else {
                    field = recSeekField(memberName, ctxt[acc].getClass());
                }
                if (field == null) {
                    throw new RuntimeException("Cannot find field " + memberName + " in object");
                }
            }

            try {
                if (acc == -2) {
                    field.set(null, ctxt[p[0]]);
                } else {
                    field.set(ctxt[acc], ctxt[p[0]]);
                }
            } catch (Exception e) {
                throw new RuntimeException("Cannot set field " + memberName, e);
            }
            super.doit();
        }

        public Field recSeekField(String ref, Class c) {
            Field[] fs = c.getDeclaredFields();
            Field found;
            for (int i = 0; i < fs.length; i++) {
                if (fs[i].getName().equals(ref)) {
                    found = fs[i];
                    return found;
                }
            }
            found = (c.getSuperclass() != null && !c.getSuperclass().getName().equals("Object")) ? recSeekField(ref, c.getSuperclass()) : null;
            return found;
        }
    }

    /**
     * Common base of the reflective nodes, holding the member name taken from the script.
     */
    public abstract class Access extends Ops {

        String memberName;

        @Override
        public void doit() {
            super.doit();
        }

        public Access(String ref) {
            super();
            memberName = ref;
        }
    }

    /**
     * Runs the body of the sub at index subId in subs, then continues with its own next node; the
     * index counts subs across the whole script, not just the current block.
     */
    public final class DO extends Ops {

        int subId;

        public DO(int id) {
            super();
            subId = id;
        }

        @Override
        public void doit() {
            subs.get(subId).child.doit();
            super.doit();
        }
    }

    /**
     * Marks a $sub block; recCompile keeps it out of any chain, so its body runs only through DO.
     */
    public final class SUB extends Ops {

        public SUB() {
            super(true);
            sub = true;
        }

        @Override
        public void doit() {
            child.doit();
        }
    }

    /**
     * Loop block: reads an Integer count from the first slot and runs the body once per value from
     * 0 to count-1, writing the current value into slot ass first. For "[4]<$count[2]" with
     * ctxt[2] = 3 the body runs with slot 4 holding 0, 1, 2; a count of zero or less skips the
     * body.
     */
    public final class COUNT extends Ops {

        int i;

        public COUNT() {
            super(true);
        }

        @Override
        public void doit() {
            int s = (Integer) ctxt[p[0]];

            for (i = 0; i < s; i++) {
                ctxt[ass] = i;
                child.doit();
            }


            super.doit();
        }
    }

    /**
     * Stores a constant fixed at compile time into slot ass on each run.
     */
    public final class SET extends Ops {

        Object value;

        public SET(Object v) {
            super();
            value = v;
        }

        @Override
        public void doit() {
            ctxt[ass] = value;
            super.doit();
        }
    }

    /**
     * Remainder of the first slot by the second; the result type follows Java promotion, so two
     * Shorts give an Integer, e.g. 7 % 3 stores Integer 1. A Long dividend needs a Short divisor,
     * and any other dividend type leaves slot ass untouched. A zero divisor throws
     * ArithmeticException.
     */
    public final class MOD extends Ops {

        public MOD() {
            super();
        }

        @Override
        public void doit() {
            if (ctxt[p[0]] instanceof Long) {
                ctxt[ass] = (Long) ctxt[p[0]] % (short)ctxt[p[1]];
            } else if (ctxt[p[0]] instanceof Short) {
                ctxt[ass] = (Short) ctxt[p[0]] % (Short)ctxt[p[1]];
            } else if (ctxt[p[0]] instanceof Integer) {
                ctxt[ass] = (Integer) ctxt[p[0]] % (Integer)ctxt[p[1]];
            }
            super.doit();
        }
    }

    /**
     * Converts an Integer slot to Float; any other value is only cast, so it must already be a
     * Float.
     */
    public final class FLOAT extends Ops {

        public FLOAT() {
            super();
        }

        @Override
        public void doit() {
            if (ctxt[p[0]] instanceof Integer) {
                ctxt[ass] = (float) (Integer) ctxt[p[0]];
            } else {
                ctxt[ass] = (Float) ctxt[p[0]];
            }
            super.doit();
        }
    }

    /**
     * Copies the slot value, which must already be a Long; unlike FLOAT no numeric conversion is
     * done.
     */
    public final class LONG extends Ops {

        public LONG() {
            super();
        }

        @Override
        public void doit() {
            ctxt[ass] = (Long) ctxt[p[0]];
            super.doit();
        }
    }

    /**
     * Copies the slot value, which must already be an Integer.
     */
    public final class INT extends Ops {

        public INT() {
            super();
        }

        @Override
        public void doit() {
            ctxt[ass] = (Integer) ctxt[p[0]];
            super.doit();
        }
    }

    /**
     * Copies the slot value, which must already be a Short.
     */
    public final class SHORT extends Ops {

        public SHORT() {
            super();
        }

        @Override
        public void doit() {
            ctxt[ass] = (Short) ctxt[p[0]];
            super.doit();
        }
    }

    /**
     * Multiplies two slot values chosen by the first operand's boxed type; the second must have
     * the same type. Shorts are promoted, so Short 200 * Short 300 stores Integer 60000, and
     * Integer and Long products wrap on overflow. A null first operand fails with
     * NullPointerException.
     */
    public final class MUL extends Ops {

        public MUL() {
            super();
        }

        @Override
        public void doit() {
            Object o1 = ctxt[p[0]];
            Object o2 = ctxt[p[1]];
            if (o1 instanceof Short) {
                ctxt[ass] = (Short) o1 * (Short) o2;
                super.doit();
            } else if (o1 instanceof Float) {
                ctxt[ass] = (Float) o1 * (Float) o2;
                super.doit();
            } else if (o1 instanceof Integer) {
                ctxt[ass] = (Integer) o1 * (Integer) o2;
                super.doit();
            } else if (o1 instanceof Long) {
                ctxt[ass] = (Long) o1 * (Long) o2;
                super.doit();
            } else {
                throw new RuntimeException("Format is not numeric or not in allowed types : " + o1.getClass());
            }
        }
    }

    /**
     * Adds the same way as MUL: Short 1 + Short 2 stores Integer 3, and the second operand must
     * match the first's type.
     */
    public final class ADD extends Ops {

        public ADD() {
            super();
        }

        @Override
        public void doit() {
            Object o1 = ctxt[p[0]];
            Object o2 = ctxt[p[1]];
            if (o1 instanceof Short) {
                ctxt[ass] = (Short) o1 + (Short) o2;
                super.doit();
            } else if (o1 instanceof Float) {
                ctxt[ass] = (Float) o1 + (Float) o2;
                super.doit();
            } else if (o1 instanceof Integer) {
                ctxt[ass] = (Integer) o1 + (Integer) o2;
                super.doit();
            } else if (o1 instanceof Long) {
                ctxt[ass] = (Long) o1 + (Long) o2;
                super.doit();
            } else {
                throw new RuntimeException("Format is not numeric or not in allowed types : " + o1.getClass());
            }
        }
    }

    /**
     * Runs the body when the two slots are unequal by equals, so boxed types matter: Integer 1 and
     * Long 1 count as unequal. The first slot must not be null.
     */
    public final class IFNE extends Ops {

        public IFNE() {
            super(true);
        }

        @Override
        public void doit() {
            if (!ctxt[p[0]].equals(ctxt[p[1]])) {
                child.doit();
            }
            super.doit();
        }
    }

    /**
     * Equality test like IFNE, so Integer 1 and Long 1 do not match.
     */
    public final class IFEQ extends Ops {

        public IFEQ() {
            super(true);
        }

        @Override
        public void doit() {
            if (ctxt[p[0]].equals(ctxt[p[1]])) {
                child.doit();
            }
            super.doit();
        }
    }

    /**
     * Runs the body when the first number is smaller; both must share one boxed type among Short,
     * Float, Integer and Long.
     */
    public final class IFLT extends Ops {

        public IFLT() {
            super(true);
        }

        @Override
        public void doit() {
            Object o1 = ctxt[p[0]];
            Object o2 = ctxt[p[1]];
            if (o1 instanceof Short) {
                if ((Short) o1 < (Short) o2) {
                    child.doit();
                }
            } else if (o1 instanceof Float) {
                if ((Float) o1 < (Float) o2) {
                    child.doit();
                }
            } else if (o1 instanceof Integer) {
                if ((Integer) o1 < (Integer) o2) {
                    child.doit();
                }
            } else if (o1 instanceof Long) {
                if ((Long) o1 < (Long) o2) {
                    child.doit();
                }
            } else {
                throw new RuntimeException("Format is not numeric or not in allowed types : " + o1.getClass());
            }
            super.doit();
        }
    }

    /**
     * Top of the tree: runs the chain of top-level lines and has no next of its own.
     */
    public final class ROOT extends Ops {

        public ROOT() {
            super();
        }

        @Override
        public void doit() {
            child.doit();
        }
    }

    /**
     * One compiled line. doit runs the node, then calls next.doit, so a chain of n lines nests n
     * calls on the stack.
     */
    public class Ops {

        /**
         * First node of the block body, for nodes with bloc set.
         */
        public Ops child;
        public Ops next;
        /**
         * Slot indices from the [n] list, in script order.
         */
        public int[] p;
        /**
         * Parameter type list from parentheses, or null to take the first member with a matching
         * name.
         */
        String paramN;
        /**
         * Class name used when acc is -2.
         */
        public String statix;
        public boolean sub;
        /**
         * Slot receiving the result; -1 means none.
         */
        public int ass = -1;
        /**
         * Slot of the target object; -1 for control lines and literals, -2 for a class name.
         */
        public int acc = -1;
        /**
         * Set by block instructions, whose body reaches up to the matching $end.
         */
        public boolean bloc = false;

        public Ops() {
        }

        public Ops(boolean b) {
            bloc = b;
        }

        public void doit() {
            if (next != null) {
                if (next.sub) {
                    next = next.next;
                }
                next.doit();
            }
        }

        /**
         * Each index comes from the PARAMS pattern and so is all digits, but a run too long for an
         * int still throws here.
         */
        public void setCtx(ArrayList<String> params, int access, int assign) {
            p = new int[params.size()];
            for (int j = 0; j < params.size(); j++) {
                p[j] = Integer.parseInt(params.get(j));
            }
            acc = access;
            ass = assign;
        }
    }
}
