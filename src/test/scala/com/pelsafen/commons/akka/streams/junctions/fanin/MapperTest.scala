/*
 * Checks Mapper's join rules through probes: each in1 item is paired with the latest in0 value for
 * its key, waits while that key is unknown, comes out as None once in0 has finished, and the stage
 * completes only after both inputs finish and emits only on request. Each test builds a fresh
 * graph with run() and then drives the two source probes and checks the sink probe.
 */
package com.pelsafen.commons.akka.streams.junctions.fanin

import akka.actor.ActorSystem
import akka.stream.ClosedShape
import akka.stream.scaladsl.{GraphDSL, RunnableGraph}
import akka.stream.testkit.scaladsl.{TestSink, TestSource}
import org.junit.{After, Test}

/** Mapper wired into a graph between test probes, as a caller wires it. */
class MapperTest {
  implicit val system: ActorSystem = ActorSystem("MapperTest")

  @After def shutdown(): Unit = system.terminate()

  /**
   * Keeps all three probes as the materialized tuple so each test can drive both inputs and the
   * output of its own running graph.
   */
  private def run() =
    RunnableGraph.fromGraph(GraphDSL.createGraph(
      TestSource.probe[(Int, String)], TestSource.probe[(Int, Char)], TestSink.probe[Option[(String, Char)]]
    )((_, _, _)) { implicit b => (in0, in1, out) =>
      import GraphDSL.Implicits._
      val mapper = b.add(Mapper[Int, String, Char])
      in0 ~> mapper.in0
      in1 ~> mapper.in1
      mapper.out ~> out
      ClosedShape
    }).run()

  @Test def joinsEachItemWithItsKeyOrNone(): Unit = {
    val (in0, in1, out) = run()
    in0.sendNext(1 -> "one").sendComplete()
    in1.sendNext(1 -> 'a').sendNext(3 -> 'c').sendComplete()
    // Key 3 never appears on in0, and in0 has completed, so that item comes out as None.
    out.request(2).expectNext(Some("one" -> 'a'), None).expectComplete()
  }

  @Test def unknownKeyWaitsWhileKnownKeysPass(): Unit = {
    val (in0, in1, out) = run()
    out.request(2)
    in0.sendNext(1 -> "one")
    in1.sendNext(2 -> 'b').sendNext(1 -> 'a')
    out.expectNext(Some("one" -> 'a'))
    in0.sendNext(2 -> "two")
    out.expectNext(Some("two" -> 'b'))
  }

  @Test def repeatedKeyOverwrites(): Unit = {
    val (in0, in1, out) = run()
    in0.sendNext(1 -> "one").sendNext(1 -> "uno")
    in1.sendNext(1 -> 'a')
    out.request(1).expectNext(Some("uno" -> 'a'))
  }

  @Test def finishedIn0ReleasesWaitingAndAnswersAtOnce(): Unit = {
    val (in0, in1, out) = run()
    out.request(2)
    in1.sendNext(2 -> 'b')
    in0.sendNext(1 -> "one").sendComplete()
    // Completing in0 while key 2 is still unknown releases the held 'b' as None, and later items
    // with known keys are answered at once.
    out.expectNext(None)
    in1.sendNext(1 -> 'a')
    out.expectNext(Some("one" -> 'a'))
  }

  @Test def completesOnlyWhenBothInputsFinish(): Unit = {
    val (a0, a1, aOut) = run()
    a0.sendComplete()
    aOut.request(1).expectNoMessage()
    a1.sendComplete()
    aOut.expectComplete()

    val (b0, b1, bOut) = run()
    b1.sendComplete()
    bOut.request(1).expectNoMessage()
    b0.sendComplete()
    bOut.expectComplete()
  }

  @Test def pushesOnlyOnDemand(): Unit = {
    val (in0, in1, out) = run()
    in0.sendNext(1 -> "one")
    in1.sendNext(1 -> 'a').sendNext(1 -> 'b')
    // Unpulled, in1 asks upstream for no more than its 16-element input buffer.
    (3 to 16).foreach(_ => in1.sendNext(1 -> 'c'))
    in1.expectNoMessage()
    // Without any request nothing is pushed, even though 'a' already has a known key.
    out.ensureSubscription().expectNoMessage()
    out.request(1).expectNext(Some("one" -> 'a')).expectNoMessage()
    out.request(1).expectNext(Some("one" -> 'b'))
  }
}
