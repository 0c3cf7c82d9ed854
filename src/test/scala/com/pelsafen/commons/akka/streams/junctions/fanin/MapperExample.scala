/*
 * Runs a small closed graph that feeds key-name pairs and key-item pairs into Mapper and prints
 * each Option it emits, then shuts the actor system down.
 */
package com.pelsafen.commons.akka.streams.junctions.fanin

import akka.actor.ActorSystem
import akka.stream.ClosedShape
import akka.stream.scaladsl.{GraphDSL, RunnableGraph, Sink, Source}

import scala.concurrent.ExecutionContext.Implicits.global

/** Joins a few items with the latest name for their key and prints what comes out. */
object MapperExample extends App {
  implicit val system: ActorSystem = ActorSystem("MapperExample")

  val names = Source(List(1 -> "one", 2 -> "two", 1 -> "uno"))
  val items = Source(List(1 -> 'a', 2 -> 'b', 3 -> 'c'))

  val done = RunnableGraph.fromGraph(GraphDSL.createGraph(Sink.foreach[Option[(String, Char)]](println)) {
    implicit b => sink =>
      import GraphDSL.Implicits._
      val mapper = b.add(Mapper[Int, String, Char])
      names ~> mapper.in0
      items ~> mapper.in1
      mapper.out ~> sink
      ClosedShape
  }).run()

  // The sink's future completes when Mapper completes, which the tests show needs both sources
  // finished; terminating in onComplete stops the actor system whether the stream succeeded or
  // failed.
  done.onComplete(_ => system.terminate())
}
