/*
 * Keeps an immutable ledger of prison work: zones, the resource nodes inside them, each player's
 * jobs, the task rules and the sentence-reduction credits earned. Every change method builds a new
 * WorkLedger through a new State, whose constructor revalidates the whole snapshot: capacities,
 * key/id agreement, zone overlap, node placement, one active job per player, and credit totals. A
 * job is opened with accept, advanced by gather, produce or cargo until output reaches quantity,
 * then closed by finish, which adds a credit, or by cancel or reconcile. Failures throw
 * IllegalArgumentException carrying a "brivavio.error." key.
 */
package pt.brivavio.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class WorkLedger {
    /**
     * Size caps enforced by copy inside State; MAX_JOBS also triggers eviction of an old finished
     * job in accept.
     */
    public static final int MAX_ZONES = 256, MAX_NODES = 8_192, MAX_JOBS = 4_096;
    public static final Set<String> KINDS = Set.of("MINING", "FARMING", "CARPENTRY", "CLEANING", "SMITHING", "TRANSPORT");
    public static final Set<String> TYPES = Set.of("MINE", "FARM", "WORKSHOP", "WAREHOUSE", "YARD");
    public static final String ACTIVE = "ACTIVE", DONE = "DONE", CANCELLED = "CANCELLED";
    /**
     * A task template; quantity and reductionTicks are copied into each Job at accept, so later
     * rule changes do not touch running jobs.
     */
    public record Rule(String kind,int quantity,long reductionTicks){public Rule{req(KINDS.contains(kind),"work_kind");req(quantity>=1&&quantity<=4096,"work_quantity");req(reductionTicks>=1&&reductionTicks<=JusticeLedger.MAX_SENTENCE_TICKS,"work_reward");}}
    /**
     * Six distinct kinds, each drawn from the six-entry KINDS set, means every kind has exactly
     * one rule, so rule() finds a match for any valid kind. A maximumPercent of 0 makes accept
     * refuse every job.
     */
    public record Rules(int maximumPercent, List<Rule> tasks){public Rules{req(maximumPercent>=0&&maximumPercent<=100,"work_cap");req(tasks!=null&&tasks.size()==6,"work_rules");Set<String> k=new HashSet<>();for(Rule r:tasks)req(r!=null&&k.add(r.kind()),"work_rules");tasks=List.copyOf(tasks);}public Rule rule(String kind){return tasks.stream().filter(r->r.kind().equals(kind)).findFirst().orElseThrow(()->error("work_kind"));}public static Rules defaults(){return new Rules(50,List.of(new Rule("MINING",64,3_600),new Rule("FARMING",32,4_800),new Rule("CARPENTRY",16,2_400),new Rule("CLEANING",10,6_000),new Rule("SMITHING",8,6_000),new Rule("TRANSPORT",16,3_600)));}}
    public record Zone(UUID id,UUID prison,String name,String type,JusticeLedger.Area area,long revision){public Zone{nn(id);nn(prison);text(name,48);req(TYPES.contains(type),"work_zone_type");nn(area);req(revision>=0,"revision");}}
    /**
     * The block string must look like a lowercase namespaced id such as "minecraft:stone"; the
     * resource must also suit the zone type, which State checks.
     */
    public record Node(UUID id,UUID zone,JusticeLedger.Point position,String resource,String block,String state){public Node{nn(id);nn(zone);nn(position);req(Set.of("STONE","WHEAT","LOG","IRON","COAL","CLEAN").contains(resource),"work_resource");req(block!=null&&block.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"),"work_resource");req(Set.of("READY","SPENT","REFILLABLE").contains(state),"work_resource");}}
    /**
     * Progress rules per kind: MINING, FARMING and CLEANING count output only. CARPENTRY lets
     * raw*4+output exceed quantity by up to 3, so the last log may overshoot. For example, with
     * quantity 10, three logs give 12 ≤ 13, and produce then caps output at 10. SMITHING keeps
     * raw+output ≤ quantity. TRANSPORT output is quantity only once both route posts exist, and
     * those posts must be at least 6 blocks apart horizontally.
     */
    public record Job(UUID id,UUID player,UUID sentence,UUID prison,UUID zone,String kind,int quantity,long reductionTicks,int raw,int fuel,int output,String status,List<JusticeLedger.Point> route,long acceptedAt,long lastActionAt,long finishedAt,long awardedTicks){public Job{nn(id);nn(player);nn(sentence);nn(prison);nn(zone);new Rule(kind,quantity,reductionTicks);req(raw>=0&&raw<=4096&&fuel>=0&&fuel<=32768&&output>=0&&output<=quantity,"work_progress");req(Set.of(ACTIVE,DONE,CANCELLED).contains(status),"work_status");req(route!=null&&route.size()<=2&&route.stream().allMatch(p->p!=null),"work_route");route=List.copyOf(route);req(kind.equals("TRANSPORT")||route.isEmpty(),"work_route");req(acceptedAt>=0&&lastActionAt>=acceptedAt&&finishedAt>=0,"date");req(ACTIVE.equals(status)?finishedAt==0:finishedAt>=lastActionAt,"work_status");req(!DONE.equals(status)||output==quantity,"work_progress");req(DONE.equals(status)?awardedTicks>0&&awardedTicks<=reductionTicks:awardedTicks==0,"work_reward");if(Set.of("MINING","FARMING","CLEANING","TRANSPORT").contains(kind))req(raw==0&&fuel==0,"work_progress");if(kind.equals("CARPENTRY"))req(fuel==0&&raw*4L+output<=quantity+3L,"work_progress");if(kind.equals("SMITHING"))req(raw+output<=quantity,"work_progress");if(kind.equals("TRANSPORT"))req(output==(route.size()==2?quantity:0),"work_route");if(route.size()==2){var a=route.get(0);var b=route.get(1);req(distance(a,b)>=36L,"work_route");}}}
    public record Credit(UUID sentence,UUID player,long ticks){public Credit{nn(sentence);nn(player);req(ticks>0&&ticks<=JusticeLedger.MAX_SENTENCE_TICKS,"work_reward");}}
    /**
     * Accepts external maps and replaces them with bounded, null-free, unmodifiable copies before
     * cross-checking them.
     */
    public record State(Map<UUID,Zone> zones,Map<UUID,Node> nodes,Map<UUID,Job> jobs,Rules rules,Map<UUID,Credit> credits){public State{zones=copy(zones,MAX_ZONES);nodes=copy(nodes,MAX_NODES);jobs=copy(jobs,MAX_JOBS);nn(rules);credits=copy(credits,65_536);for(var e:credits.entrySet())req(e.getKey().equals(e.getValue().sentence()),"reference");
       // Zone areas are compared pairwise, so no two zones may intersect. Nodes are keyed by
       // dimension plus position, giving at most one node per block. For DONE jobs, the awards
       // summed per sentence may not exceed that sentence's credit; the credit may be larger,
       // because evicted jobs leave their credit behind. ACTIVE jobs must still fit their zone's
       // prison and type, and their route posts must lie inside the zone.
       ArrayList<Zone> previous=new ArrayList<>();for(var e:zones.entrySet()){var z=e.getValue();req(e.getKey().equals(z.id()),"reference");for(var p:previous)req(!z.area().intersects(p.area()),"overlap");previous.add(z);}Set<String> positions=new HashSet<>();for(var e:nodes.entrySet()){var n=e.getValue();var z=zones.get(n.zone());req(e.getKey().equals(n.id())&&z!=null&&z.area().contains(n.position()),"work_zone");req(positions.add(z.area().dimension()+":"+n.position()),"duplicate");req(resourceMatches(z.type(),n.resource()),"work_resource");}Set<UUID> activePlayers=new HashSet<>();var totals=new LinkedHashMap<UUID,Long>();for(var e:jobs.entrySet()){var j=e.getValue();req(e.getKey().equals(j.id()),"reference");if(DONE.equals(j.status())){var c=credits.get(j.sentence());req(c!=null&&c.player().equals(j.player()),"work_credit");long total=totals.merge(j.sentence(),j.awardedTicks(),Math::addExact);req(total<=c.ticks(),"work_credit");}if(ACTIVE.equals(j.status())){var z=zones.get(j.zone());req(z!=null&&z.prison().equals(j.prison())&&zoneType(j.kind()).equals(z.type()),"work_zone");req(activePlayers.add(j.player()),"work_active");for(var p:j.route())req(z.area().contains(p),"work_route");}}}}
    private final State state;
    /**
     * active scans all jobs; State guarantees at most one ACTIVE job per player, so the first
     * match is the only one.
     */
    private WorkLedger(State state){this.state=nn(state);} public static WorkLedger empty(){return new WorkLedger(new State(Map.of(),Map.of(),Map.of(),Rules.defaults(),Map.of()));} public static WorkLedger restore(State state){return new WorkLedger(state);} public State state(){return state;} public Map<UUID,Zone> zones(){return state.zones();} public Map<UUID,Node> nodes(){return state.nodes();} public Map<UUID,Job> jobs(){return state.jobs();} public Rules rules(){return state.rules();} public Map<UUID,Credit> credits(){return state.credits();} public Job active(UUID player){return jobs().values().stream().filter(j->j.player().equals(player)&&ACTIVE.equals(j.status())).findFirst().orElse(null);}
    /**
     * Credits are carried over unchanged by with.
     */
    public WorkLedger configure(Rules rules){return with(zones(),nodes(),jobs(),nn(rules));}
    /**
     * Zones with an active job cannot change. For an existing zone the caller's revision must
     * equal the stored one (otherwise "stale"), and only the name may change. The stored revision
     * is the submitted one plus one: a new zone sent with 0 is saved as 1, and the next edit must
     * send 1.
     */
    public WorkLedger putZone(Zone z){nn(z);var old=zones().get(z.id());idle(z.id());if(old!=null){req(old.revision()==z.revision(),"stale");req(old.prison().equals(z.prison())&&old.type().equals(z.type())&&old.area().equals(z.area()),"work_zone_fixed");}else req(z.revision()==0,"revision");req(z.revision()<Long.MAX_VALUE,"revision");var m=new LinkedHashMap<>(zones());m.put(z.id(),new Zone(z.id(),z.prison(),z.name(),z.type(),z.area(),z.revision()+1));return with(m,nodes(),jobs(),rules());}
    /**
     * A supplied node at a free position is added under its own id. One landing on a REFILLABLE
     * node keeps the old id and becomes READY with the new resource and block. One landing on a
     * READY or SPENT node is silently ignored. Supplied nodes that repeat a position fail State's
     * duplicate check.
     */
    public WorkLedger commission(UUID zone,List<Node> supplied){req(zones().containsKey(zone),"work_zone");idle(zone);var m=new LinkedHashMap<>(nodes());var previous=new LinkedHashMap<JusticeLedger.Point,Node>();for(var n:nodes().values())if(n.zone().equals(zone))previous.put(n.position(),n);for(var n:supplied){req(n.zone().equals(zone)&&n.state().equals("READY"),"work_resource");var old=previous.get(n.position());if(old==null){req(!m.containsKey(n.id()),"duplicate");m.put(n.id(),n);}else if(old.state().equals("REFILLABLE"))m.put(old.id(),new Node(old.id(),zone,n.position(),n.resource(),n.block(),"READY"));}return with(zones(),m,jobs(),rules());} 
    /**
     * Placing a block on a node's position marks it REFILLABLE for a survival administrator and
     * SPENT otherwise. It returns this unchanged when no node is there or the state already
     * matches.
     */
    public WorkLedger placed(String dimension,JusticeLedger.Point point,boolean survivalAdministrator){var old=nodeAt(dimension,point);if(old==null)return this;String s=survivalAdministrator?"REFILLABLE":"SPENT";if(old.state().equals(s))return this;var m=new LinkedHashMap<>(nodes());m.put(old.id(),new Node(old.id(),old.zone(),old.position(),old.resource(),old.block(),s));return with(zones(),m,jobs(),rules());}
    /**
     * Linear scan; the dimension comes from the node's zone area.
     */
    public Node nodeAt(String dimension,JusticeLedger.Point point){return nodes().values().stream().filter(n->zones().get(n.zone()).area().dimension().equals(dimension)&&n.position().equals(point)).findFirst().orElse(null);}
    /**
     * When the job map is full, the non-active job with the smallest finishedAt is dropped to make
     * room. If every job is active, it fails with "capacity".
     */
    public WorkLedger accept(UUID id,UUID player,UUID sentence,UUID prison,UUID zone,String kind,long now){req(active(player)==null,"work_active");var z=zones().get(zone);req(z!=null&&z.prison().equals(prison)&&zoneType(kind).equals(z.type()),"work_zone");req(!jobs().containsKey(id),"duplicate");var r=rules().rule(kind);req(rules().maximumPercent()>0,"work_cap");var j=new Job(id,player,sentence,prison,zone,kind,r.quantity(),r.reductionTicks(),0,0,0,ACTIVE,List.of(),now,now,0,0);var m=new LinkedHashMap<>(jobs());if(m.size()>=MAX_JOBS){var oldest=m.values().stream().filter(x->!ACTIVE.equals(x.status())).min(Comparator.comparingLong(Job::finishedAt)).map(Job::id).orElseThrow(()->error("capacity"));m.remove(oldest);}m.put(id,j);return with(zones(),nodes(),m,rules());}
    /**
     * In the SMITHING check, && binds tighter than ||: iron is allowed while raw+output <
     * quantity, and coal is allowed while fuel < max(1, quantity-output). Each coal adds 8 fuel.
     * TRANSPORT reaches default and is rejected. The gathered node becomes SPENT.
     */
    public WorkLedger gather(UUID player,UUID node,long now){var j=job(player);var n=nodes().get(node);req(n!=null&&n.zone().equals(j.zone())&&n.state().equals("READY"),"work_resource");req(j.output()<j.quantity(),"work_ready");int raw=j.raw(),fuel=j.fuel(),out=j.output();switch(j.kind()){case"MINING"->{req(n.resource().equals("STONE"),"work_resource");out++;}case"FARMING"->{req(n.resource().equals("WHEAT"),"work_resource");out++;}case"CARPENTRY"->{req(n.resource().equals("LOG")&&raw*4L+out<j.quantity(),"work_resource");raw++;}case"SMITHING"->{req(n.resource().equals("IRON")&&raw+out<j.quantity()||n.resource().equals("COAL")&&fuel<Math.max(1,j.quantity()-out),"work_resource");if(n.resource().equals("IRON"))raw++;else fuel+=8;}case"CLEANING"->{req(n.resource().equals("CLEAN"),"work_resource");out++;}default->throw error("work_resource");}var u=progress(j,raw,fuel,out,j.route(),now);var m=new LinkedHashMap<>(nodes());m.put(n.id(),new Node(n.id(),n.zone(),n.position(),n.resource(),n.block(),"SPENT"));return with(zones(),m,put(u),rules());}
    /**
     * Each call uses one raw unit. CARPENTRY turns one log into up to 4 output, capped at
     * quantity. SMITHING also burns one fuel per output.
     */
    public WorkLedger produce(UUID player,long now){var j=job(player);req(j.output()<j.quantity()&&j.raw()>0,"work_inputs");int fuel=j.fuel(),out=j.output();if(j.kind().equals("CARPENTRY"))out=Math.min(j.quantity(),out+4);else{req(j.kind().equals("SMITHING")&&fuel>0,"work_inputs");fuel--;out++;}return with(zones(),nodes(),put(progress(j,j.raw()-1,fuel,out,j.route(),now)),rules());}
    /**
     * The first call records the pickup post and the second the drop post. The second must be at a
     * squared XZ distance of at least 36 from the first, and it sets output to quantity.
     */
    public WorkLedger cargo(UUID player,JusticeLedger.Point post,long now){var j=job(player);req(j.kind().equals("TRANSPORT")&&j.route().size()<2,"work_route");var z=zones().get(j.zone());req(z.area().contains(post),"work_zone");var r=new ArrayList<>(j.route());if(!r.isEmpty())req(distance(r.getFirst(),post)>=36,"work_route");r.add(post);return with(zones(),nodes(),put(progress(j,0,0,r.size()==2?j.quantity():0,r,now)),rules());}
    /**
     * Built directly rather than through with, because with would reuse the old credits map.
     * Awards for one sentence add up with addExact, and Credit rejects totals above
     * MAX_SENTENCE_TICKS. A sentence's credit must stay with one player.
     */
    public WorkLedger finish(UUID player,UUID sentence,long awarded,long now){var j=job(player);req(j.sentence().equals(sentence)&&j.output()==j.quantity(),"work_incomplete");req(awarded>0&&awarded<=j.reductionTicks(),"work_reward");var before=credits().get(sentence);if(before!=null)req(before.player().equals(player),"work_credit");var m=new LinkedHashMap<>(credits());m.put(sentence,new Credit(sentence,player,Math.addExact(before==null?0:before.ticks(),awarded)));var done=new Job(j.id(),j.player(),j.sentence(),j.prison(),j.zone(),j.kind(),j.quantity(),j.reductionTicks(),j.raw(),j.fuel(),j.output(),DONE,j.route(),j.acceptedAt(),j.lastActionAt(),Math.max(now,j.lastActionAt()),awarded);return new WorkLedger(new State(zones(),nodes(),put(done),rules(),m));}
    /**
     * Returns this when the player has no active job.
     */
    public WorkLedger cancel(UUID player,long now){var j=active(player);return j==null?this:close(j,CANCELLED,now);} 
    /**
     * Cancels every active job whose player either has no active sentence in custody or is now
     * serving a different sentence. The loop reads this ledger's unmodifiable jobs while next
     * accumulates the changes.
     */
    public WorkLedger reconcile(JusticeLedger custody,long now){WorkLedger next=this;for(var j:jobs().values()){if(ACTIVE.equals(j.status())){var sentence=custody.active().get(j.player());if(sentence==null||!sentence.id().equals(j.sentence()))next=next.cancel(j.player(),now);}}return next;}
    /**
     * Closing outside finish awards nothing, and finishedAt never falls before lastActionAt.
     */
    private WorkLedger close(Job j,String status,long now){var c=new Job(j.id(),j.player(),j.sentence(),j.prison(),j.zone(),j.kind(),j.quantity(),j.reductionTicks(),j.raw(),j.fuel(),j.output(),status,j.route(),j.acceptedAt(),j.lastActionAt(),Math.max(now,j.lastActionAt()),0);return with(zones(),nodes(),put(c),rules());}
    /**
     * Keeps the job ACTIVE. lastActionAt only moves forward, so an earlier now leaves it
     * unchanged.
     */
    private Job progress(Job j,int raw,int fuel,int output,List<JusticeLedger.Point> route,long now){req(now>=0,"date");return new Job(j.id(),j.player(),j.sentence(),j.prison(),j.zone(),j.kind(),j.quantity(),j.reductionTicks(),raw,fuel,output,ACTIVE,route,j.acceptedAt(),Math.max(now,j.lastActionAt()),0,0);}
    /**
     * idle blocks zone edits and recommissioning while any job in that zone is ACTIVE.
     */
    private Map<UUID,Job> put(Job j){var m=new LinkedHashMap<>(jobs());m.put(j.id(),j);return m;}private Job job(UUID player){var j=active(player);req(j!=null,"work_missing");return j;}private void idle(UUID zone){req(jobs().values().stream().noneMatch(j->j.zone().equals(zone)&&j.status().equals(ACTIVE)),"work_zone_busy");}
    /**
     * WAREHOUSE matches no resource, so transport zones hold no nodes. distance widens to long
     * before squaring so large coordinates cannot overflow int.
     */
    public static String zoneType(String kind){return switch(kind){case"MINING"->"MINE";case"FARMING"->"FARM";case"CARPENTRY","SMITHING"->"WORKSHOP";case"CLEANING"->"YARD";case"TRANSPORT"->"WAREHOUSE";default->throw error("work_kind");};}public static boolean resourceMatches(String type,String resource){return switch(type){case"MINE"->resource.equals("STONE");case"FARM"->resource.equals("WHEAT");case"WORKSHOP"->Set.of("LOG","IRON","COAL").contains(resource);case"YARD"->resource.equals("CLEAN");case"WAREHOUSE"->false;default->false;};}private static long distance(JusticeLedger.Point a,JusticeLedger.Point b){long x=(long)a.x()-b.x(),z=(long)a.z()-b.z();return x*x+z*z;}
    /**
     * copy rejects null maps, null keys and null values, and anything over max. Error keys become
     * messages such as "brivavio.error.work_zone".
     */
    private WorkLedger with(Map<UUID,Zone>zones,Map<UUID,Node>nodes,Map<UUID,Job>jobs,Rules rules){return new WorkLedger(new State(zones,nodes,jobs,rules,credits()));}private static <T> Map<UUID,T> copy(Map<UUID,T>source,int max){req(source!=null&&source.size()<=max,"capacity");var r=new LinkedHashMap<UUID,T>();for(var e:source.entrySet())r.put(nn(e.getKey()),nn(e.getValue()));return Collections.unmodifiableMap(r);}private static void text(String s,int max){req(s!=null&&!s.isBlank()&&s.length()<=max&&s.codePoints().noneMatch(Character::isISOControl),"name");}private static <T> T nn(T value){req(value!=null,"invalid");return value;}private static void req(boolean valid,String key){if(!valid)throw error(key);}private static IllegalArgumentException error(String key){return new IllegalArgumentException("brivavio.error."+key);}
}
